package unnamed;

// player for an animation
public final class AnimationPlayer {

   // engine
   public Canvas2 canvas;

   public int layerIndex;
   public int layerId;
   public int sequenceIndex;
   public int sequenceId;
   public int frameLength;
   public int frameValue;
   public int frameOffset;
   public int elapsed;
   public int frameCounter;
   public boolean flipped;
   public int flags;

   // setup time
   public final void init(Canvas2 canvas, int layer, int animationId) {
      // set all the values
      this.canvas = canvas;
      // layerOffset subtracts from this value.
      this.layerId = layer;
      layerIndex = -1;
      sequenceIndex = -1;
      // Each index stays -1 when its load fails; render, updateFrame and release skip that part.
      if (this.canvas.loadSpriteSheet(layer, true)) layerIndex = layer - 119;
      if (this.canvas.loadAnimation(animationId)) sequenceIndex = animationId - 1041;
      frameOffset = 0;
      elapsed = 0;
      frameCounter = 0;
      flipped = false;
      frameLength = 100;
   }

   // set sequence
   public final void setSequence(int sequence) {
      // only if different or ended
      if (sequenceId != sequence || (flags & 4) == 4) {
         // set id, reset frame data
         sequenceId = sequence;
         elapsed = 0;
         frameCounter = 0;
         updateFrame(); // update frame
      }
   }

   // advance time
   public final void advanceTime(int deltaTime) {
      elapsed += deltaTime;
      if (elapsed >= frameLength) {
         while (elapsed >= frameLength) elapsed -= frameLength;
         frameCounter++;
         updateFrame();
      }
   }

   // render frame
   public final void render(Canvas2 canvas, int x, int y) {
      if (layerIndex > -1) {
         int sheetIndex = layerIndex;
         int currentFrame;
         // Frames past one sheet's count carry into the following sheets, so consecutive sheets
         // act as one frame range.
         for (currentFrame = frameValue + frameOffset; currentFrame >= canvas.spriteSheets[sheetIndex].glyphCount; sheetIndex++) {
            currentFrame -= canvas.spriteSheets[sheetIndex].glyphCount;
         }
         canvas.spriteSheets[sheetIndex].draw(x, y, currentFrame, flipped, canvas);
      }
   }

   // update animation frame
   public final void updateFrame() {
      if (sequenceIndex > -1) {
         // start of the sequence's frames
         short sequenceStart = canvas.animations[sequenceIndex].sequenceStarts[sequenceId];

         // grab frame value from sheet
         frameValue = canvas.animations[sequenceIndex].frames[sequenceStart + frameCounter];

         // -1 marks the end of the animation
         flags = frameValue == -1 ? 4 : 1;

         // negative value jumps back, mark loop
         if (frameValue < 0) {
            // A negative entry is a relative jump back by that many frames; a -1 end marker also
            // steps back one and repeats the previous frame.
            frameCounter += frameValue;
            frameValue = canvas.animations[sequenceIndex].frames[sequenceStart + frameCounter];
            flags |= 2;
         }
      }
   }

   // release loaded resources
   public final void release() {
      if (layerIndex > -1) canvas.releaseSpriteSheet(layerIndex);
      if (sequenceIndex > -1) canvas.releaseAnimation(sequenceIndex);
   }

   public final int layerOffset(int base) {
      return layerId - base;
   }
}
