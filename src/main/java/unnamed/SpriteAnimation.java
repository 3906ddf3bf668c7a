/*
 * Draws one sprite image held by a RacerCanvas in one of three ways: as one frame of a vertical
 * strip picked by elapsed time, as a palette-indexed image turned into RGB in the public pixels
 * buffer, or as a plain image. The constructor used sets the mode: the frame-count constructor
 * sets tiled, and the flags constructor reads the palette data when flag bit 2 is set. The offset
 * setters place the sprite, and setBoxScale derives a centred hit box that collides compares
 * between two instances. draw does nothing until visible is set, and it writes the paletted output
 * into pixels.
 */
package unnamed;

public final class SpriteAnimation {
   private int loopCount;
   private int[] sequence;
   private boolean useSequence;
   private boolean tiled;
   private int[] palette;
   private int frameDuration;
   private int offsetX;
   private int offsetY;
   private int boxWidth;
   private int boxHeight;
   private int cycles;
   private int sourceWidth;
   private int sourceHeight;
   private boolean timed;
   private byte[] indexMap;
   private long lastFrameTime;
   private int frameCount;
   private int frame;
   private int flags;
   private RacerCanvas source;
   private int spriteIndex;
   public boolean visible;
   public int[] pixels;
   private int alpha;
   private int boxOffsetX;
   private int boxOffsetY;
   public int width;
   public int height;

   /**
    * Each frame's height is the image height divided by frameCount, so a 96-pixel image with 4
    * frames gives 24-pixel frames; a frameCount of zero throws ArithmeticException. A loopCount of
    * -1 means the animation repeats without limit.
    */
   public SpriteAnimation(int spriteIndex, int frameCount, int frameDuration, RacerCanvas source) {
      this.source = source;
      this.frameCount = frameCount;
      this.frame = 0;
      this.frameDuration = frameDuration;
      this.timed = false;
      this.cycles = 0;
      this.loopCount = -1;
      this.width = this.source.getImageWidth(spriteIndex);
      this.height = this.source.getImageHeight(spriteIndex) / frameCount;
      this.spriteIndex = spriteIndex;
      this.tiled = true;
      this.useSequence = false;
   }

   /**
    * Flag value 2 selects palette mode, which keeps the sprite's index map, its palette and the
    * frame size, and starts width and height at that size.
    */
   public SpriteAnimation(int spriteIndex, int flags, RacerCanvas source) {
      this.source = source;
      this.spriteIndex = spriteIndex;
      this.tiled = false;
      this.flags = flags;
      if ((flags & 2) != 0) {
         this.indexMap = this.source.pixelData[spriteIndex];
         this.palette = this.source.palettes[spriteIndex];
         this.sourceWidth = this.source.getFrameWidth(spriteIndex);
         this.sourceHeight = this.source.getFrameHeight(spriteIndex);
         this.width = this.sourceWidth;
         this.height = this.sourceHeight;
      } else {
         this.width = this.source.getImageWidth(spriteIndex);
         this.height = this.source.getImageHeight(spriteIndex);
      }
   }

   /**
    * The frame number is the elapsed milliseconds since lastFrameTime divided by frameDuration, so
    * 250 ms with a duration of 100 gives frame 2. Passing the last frame resets frame to 0,
    * restarts the clock and counts a cycle. Once cycles reach a loopCount other than -1, frame is
    * no longer updated.
    */
   private void advanceFrame() {
      int elapsedFrames;
      int now = (int)System.currentTimeMillis();
      elapsedFrames = ((int)(now - this.lastFrameTime) / this.frameDuration);
      if(!this.useSequence) {
         if(this.cycles < this.loopCount) {
            this.frame = elapsedFrames;
         } else if(this.loopCount == -1) {
            this.frame = elapsedFrames;
         }

         if(this.frame >= this.frameCount) {
            this.frame = 0;
            this.lastFrameTime = now;
            ++this.cycles;
         }
      } else {
         // The index wraps before the lookup, so sequence is only read in range.
         if(elapsedFrames >= this.sequence.length) {
            this.frame = this.sequence[0];
            this.lastFrameTime = now;
            elapsedFrames = 0;
            ++this.cycles;
         }

         if(this.cycles < this.loopCount) {
            this.frame = this.sequence[elapsedFrames];
         } else if(this.loopCount == -1) {
            this.frame = this.sequence[elapsedFrames];
         }
      }

   }

   public final void draw() {
      if(this.visible) {
         if(this.tiled) {
            if(this.timed) {
               this.advanceFrame();
            }

            // An alpha of 0 uses the overload that takes no alpha.
            if(this.alpha == 0) {
               this.source.drawStripFrame(this.spriteIndex, this.frame, this.width, this.height, this.offsetX, this.offsetY);
            } else {
               this.source.drawStripFrame(this.spriteIndex, this.frame, this.width, this.height, this.offsetX, this.offsetY, this.alpha);
            }
         } else {
            int[] target = this.pixels;
            if((this.flags & 2) != 0) {
               // Matching sizes allow a direct index-to-colour copy; any other size goes through
               // the scaled remap.
               if(this.sourceWidth == this.width && this.sourceHeight == this.height) {
                  remapPalette(this.indexMap, this.palette, target);
               } else {
                  remapScaled(this.indexMap, this.palette, target, this.width, this.height, this.sourceWidth, this.sourceHeight);
               }

               // The subtraction binds before the shift, so a width of 40 with a source width of
               // 32 gives a margin of 4.
               int marginX = this.width - this.sourceWidth >> 1;
               int marginY = this.height - this.sourceHeight >> 1;
               this.source.drawRgbTile(target, this.offsetX, this.offsetY, this.sourceWidth, this.sourceHeight, marginX, marginY, this.width, true);
            } else if(this.alpha == 0) {
               this.source.drawImage(this.spriteIndex, this.offsetX, this.offsetY);
            } else {
               this.source.drawImageTransformed(this.spriteIndex, this.offsetX, this.offsetY, this.alpha);
            }
         }
      }

   }

   /**
    * Unlike setTimed, this leaves frame unchanged.
    */
   public final void setStopped(boolean stopped) {
      if(stopped) {
         this.timed = false;
      } else {
         this.timed = true;
         this.lastFrameTime = System.currentTimeMillis();
      }

   }

   public final void setTimed(boolean enabled) {
      if(enabled) {
         this.timed = true;
         this.lastFrameTime = System.currentTimeMillis();
      } else {
         this.timed = false;
      }

      this.frame = 0;
   }

   /**
    * With relative set, the canvas originX and originY are added to the given position.
    */
   public final void setOffset(int x, int y, boolean relative) {
      if(!relative) {
         this.offsetX = x;
         this.offsetY = y;
      } else {
         this.offsetX = x + this.source.originX;
         this.offsetY = y + this.source.originY;
      }

   }

   public final void setOffsetX(int x, boolean relative) {
      if(!relative) {
         this.offsetX = x;
      } else {
         this.offsetX = x + this.source.originX;
      }

   }

   public final void setOffsetY(int y, boolean relative) {
      if(!relative) {
         this.offsetY = y;
      } else {
         this.offsetY = y + this.source.originY;
      }

   }

   /**
    * Only draw's palette path reads these sizes, and width and height stay the same, so giving a
    * different size here makes draw use the scaled remap.
    */
   public final void setSourceSize(int sourceWidth, int sourceHeight) {
      this.sourceWidth = sourceWidth;
      this.sourceHeight = sourceHeight;
   }

   // Copies palette colours for every index; the loop ends when an array bound is hit.
   private static void remapPalette(byte[] indices, int[] colors, int[] target) {
      int index = 0;

      try {
         while(true) {
            // The mask turns the signed byte into a palette index from 0 to 255.
            target[index] = colors[indices[index] & 0xff];
            ++index;
         }
      } catch (ArrayIndexOutOfBoundsException endReached) {
      }
   }

   // Clears the target, then fills it with nearest-neighbour scaled, centred palette colours.
   private static void remapScaled(byte[] indices, int[] colors, int[] target, int width, int height, int sourceWidth, int sourceHeight) {
      // The sizes are moved into 16.16 fixed point. sourceX and sourceY advance by the steps from
      // FixedMath.fixedDiv, and shifting them right by 16 drops the fraction to pick a source
      // pixel.
      int fixedWidth = width << 16;
      int fixedSourceWidth = sourceWidth << 16;
      int fixedHeight = height << 16;
      int fixedSourceHeight = sourceHeight << 16;
      int stepX = FixedMath.fixedDiv(fixedWidth, fixedSourceWidth);
      int stepY = FixedMath.fixedDiv(fixedHeight, fixedSourceHeight);
      int sourceY = 0;
      // rowSkip is added after each row so that the write position moves by a whole target row.
      int rowSkip = width - sourceWidth;
      int marginX = width - sourceWidth >> 1;
      int marginY = height - sourceHeight >> 1;
      int offset = marginX + marginY * width;
      int index = 0;

      // The clearing loop stops at the first write past the end of target. The fill loop then
      // stops when any index leaves one of the three arrays.
      try {
         while(true) {
            target[index] = 0;
            ++index;
         }
      } catch (ArrayIndexOutOfBoundsException clearDone) {
         try {
            int row = 0;

            while(true) {
               int sourceX = 0;
               int rowStart = row * sourceWidth;
               int sourceRow = (sourceY >> 16) * width;

               for(int column = 0; column < sourceWidth; ++column) {
                  target[column + rowStart + offset] = colors[indices[(sourceX >> 16) + sourceRow] & 0xff];
                  sourceX += stepX;
               }

               offset += rowSkip;
               sourceY += stepY;
               ++row;
            }
         } catch (ArrayIndexOutOfBoundsException fillDone) {
         }
      }
   }

   /**
    * Returns 1 when the two hit boxes overlap or touch, and 0 otherwise. The tests are strict, so
    * right1 = 10 and left2 = 10 counts as a hit. The box sizes stay 0 until setBoxScale is called.
    */
   public static final int collides(SpriteAnimation first, SpriteAnimation second) {
      int result = 1;
      int left1 = first.offsetX + first.boxOffsetX;
      int left2 = second.offsetX + second.boxOffsetX;
      int right1 = left1 + first.boxWidth;
      int right2 = left2 + second.boxWidth;
      int top1 = first.offsetY + first.boxOffsetY;
      int top2 = second.offsetY + second.boxOffsetY;
      int bottom1 = top1 + first.boxHeight;
      int bottom2 = top2 + second.boxHeight;
      if(bottom1 < top2) {
         result = 0;
      }

      if(top1 > bottom2) {
         result = 0;
      }

      if(right1 < left2) {
         result = 0;
      }

      if(left1 > right2) {
         result = 0;
      }

      return result;
   }

   /**
    * The box is the given percentage of the sprite size, centred on the sprite: a width of 40 at
    * 50 percent gives a 20-pixel box offset by 10.
    */
   public final void setBoxScale(int percentX, int percentY) {
      this.boxWidth = this.width * percentX / 100;
      this.boxHeight = this.height * percentY / 100;
      this.boxOffsetX = this.width - this.boxWidth >> 1;
      this.boxOffsetY = this.height - this.boxHeight >> 1;
   }
}
