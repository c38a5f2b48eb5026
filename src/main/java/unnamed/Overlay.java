package unnamed;

/**
 * Created at start-up and not used further.
 */
public final class Overlay {
}
