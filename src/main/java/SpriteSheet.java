/*
 * Loads a binary sprite description and one encoded image into tables of frames, multi-frame parts
 * and animations, then draws frames, parts, animation states and bitmap-font text onto a MIDP
 * Graphics. Parts are drawn through one shared 3x3 integer matrix: each piece is composited by
 * saving the matrix, translating by the piece offset, applying its orientation and restoring.
 * drawFrameOriented reduces that matrix to one of the eight Sprite transforms by mapping two
 * points. Text maps character codes to parts through charIndex and advances by frameBounds widths,
 * so setCharIndex must run before any text call. updateState advances animation states and
 * drawState draws them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
   /**
    * Selects which entry of images is drawn: 0 is the base image, i + 1 is the copy built from
    * palettes[i].
    */
   public int imageIndex;
   private int charSpacing = 1;
   private int lineSpacing = 1;
   private int spaceWidth;
   private int maxCharHeight;
   private Image[] images;
   /**
    * Maps a character code to a part index, so its length must exceed the highest character code
    * drawn.
    */
   private short[] charIndex;
   /**
    * One row per frame: [0] a kind byte, [2] and [3] source x and y in the image, [4] and [5]
    * width and height.
    */
   private short[][] frames;
   /**
    * Per part: minX, minY, maxX, maxY of its pieces, each box always containing the part origin.
    */
   private short[][] frameBounds;
   /**
    * parts[p][k] is piece k of part p: frame index, x offset, y offset, orientation.
    */
   private short[][][] parts;
   /**
    * animations[a][s] is step s: [0] part, [1] and [2] offset, [3] orientation, and [4] read
    * second from the data.
    */
   private short[][][] animations;
   /**
    * Transform applied to piece coordinates; tempMatrix is scratch for each new factor and
    * savedMatrix holds one level of save and restore.
    */
   private int[][] currentMatrix;
   private int[][] tempMatrix;
   private int[][] savedMatrix;
   private Vector states;
   /**
    * Scratch points for drawFrameOriented, reused on every call.
    */
   private int[] tempPoint;
   private int[] startPoint;
   private int[] endPoint;
   /**
    * Start x and y of each text line for one drawText call, so drawText handles at most 100 lines.
    */
   private short[] lineX = new short[100];
   private short[] lineY = new short[100];

   public SpriteSheet(byte[] data, byte[] imageData) {
      this.load(data, imageData, null);
   }

   public SpriteSheet(byte[] data, byte[] imageData, byte[][] palettes) {
      this.load(data, imageData, palettes);
   }

   /**
    * Fields are read in the fixed order of the data: header, frames, parts, animations. Any
    * IOException, including running out of bytes, becomes a RuntimeException.
    */
   private void load(byte[] data, byte[] imageData, byte[][] palettes) {
      this.currentMatrix = new int[3][3];
      this.tempMatrix = new int[3][3];
      this.savedMatrix = new int[3][3];
      this.tempPoint = new int[3];
      this.startPoint = new int[3];
      this.endPoint = new int[3];
      this.states = new Vector();

      try {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(byteStream);
         // The header is a count byte followed by that many ints, read only to move past them.
         int[] header = new int[in.readByte()];

         for(int i = 0; i < header.length; ++i) {
            header[i] = in.readInt();
         }

         this.frames = new short[in.readShort()][6];

         for(int i = 0; i < this.frames.length; ++i) {
            this.frames[i][0] = in.readByte();
            this.frames[i][1] = in.readShort();
            this.frames[i][2] = in.readShort();
            this.frames[i][3] = in.readShort();
            this.frames[i][4] = in.readShort();
            this.frames[i][5] = in.readShort();
         }

         this.frameBounds = new short[in.readShort()][4];
         this.parts = new short[this.frameBounds.length][][];
         this.maxCharHeight = 0;

         for(int i = 0; i < this.parts.length; ++i) {
            // The bounds start at zero rather than at the first piece, so the origin is always
            // inside.
            short minX = 0;
            short minY = 0;
            short maxX = 0;
            short maxY = 0;
            this.parts[i] = new short[in.readShort()][4];

            for(int j = 0; j < this.parts[i].length; ++j) {
               short frameId;
               this.parts[i][j][0] = frameId = in.readShort();
               this.parts[i][j][1] = in.readShort();
               this.parts[i][j][2] = in.readShort();
               this.parts[i][j][3] = in.readShort();
               short partWidth;
               short partHeight;
               // For frames whose kind is non-zero, index 3 gives both extents. Example: a piece
               // at (3, 4) using a 6x8 kind-0 frame gives bounds (0, 0, 9, 12).
               if (this.frames[frameId][0] == 0) {
                  partWidth = this.frames[frameId][4];
                  partHeight = this.frames[frameId][5];
               } else {
                  partWidth = this.frames[frameId][3];
                  partHeight = this.frames[frameId][3];
               }

               if (this.parts[i][j][1] < minX) {
                  minX = this.parts[i][j][1];
               }

               if (this.parts[i][j][1] + partWidth > maxX) {
                  maxX = (short)(this.parts[i][j][1] + partWidth);
               }

               if (this.parts[i][j][2] < minY) {
                  minY = this.parts[i][j][2];
               }

               if (this.parts[i][j][2] + partHeight > maxY) {
                  maxY = (short)(this.parts[i][j][2] + partHeight);
               }
            }

            this.frameBounds[i][0] = minX;
            this.frameBounds[i][1] = minY;
            this.frameBounds[i][2] = maxX;
            this.frameBounds[i][3] = maxY;
            // maxCharHeight is the tallest part, and it becomes the line height used by every text
            // method.
            int height = Math.abs(this.frameBounds[i][3] - this.frameBounds[i][1]);
            this.maxCharHeight = height > this.maxCharHeight ? height : this.maxCharHeight;
         }

         this.animations = new short[in.readShort()][][];

         for(int i = 0; i < this.animations.length; ++i) {
            this.animations[i] = new short[in.readShort()][5];

            for(int j = 0; j < this.animations[i].length; ++j) {
               this.animations[i][j][0] = in.readShort();
               // The file order is part, [4], x, y, orientation, which differs from the array
               // order.
               this.animations[i][j][4] = in.readShort();
               this.animations[i][j][1] = in.readShort();
               this.animations[i][j][2] = in.readShort();
               this.animations[i][j][3] = in.readShort();
            }
         }

         in.close();
         int imageCount = 1;
         if (palettes != null) {
            imageCount = palettes.length + 1;
         }

         this.images = new Image[imageCount];
         // Bytes 41 to 808 of imageData are overwritten once per palette, so the caller's array
         // holds the last palette's bytes after loading.
         this.images[0] = Image.createImage(imageData, 0, imageData.length);

         // each extra image reuses the base PNG with its palette bytes replaced
         for(int i = 0; i < imageCount - 1; ++i) {
            System.arraycopy(palettes[i], 0, imageData, 41, 768);
            this.images[i + 1] = Image.createImage(imageData, 0, imageData.length);
         }

         this.imageIndex = 0;
      } catch (IOException e) {
         throw new RuntimeException("error al cargar sprite");
      }
   }

   /**
    * Sets space advance to 5 and line spacing to 0; only the middle argument is used.
    */
   public final void setSpacing(int unused, int spacing, int unused2) {
      this.spaceWidth = 5;
      this.charSpacing = spacing;
      this.lineSpacing = 0;
   }

   /**
    * The array is copied, so later changes to the caller's array do not affect drawing.
    */
   public final void setCharIndex(short[] index) {
      this.charIndex = new short[index.length];
      System.arraycopy(index, 0, this.charIndex, 0, index.length);
   }

   /**
    * Measures only up to the first newline. Character 194 and '*' add nothing, a space adds
    * spaceWidth, and other control characters add nothing.
    */
   final int getTextWidth(String text) {
      if (text != null && text.length() != 0) {
         int width = 0;
         int length = text.length();

         for(int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) != 194 && ch != '*') {
               if (ch == ' ') {
                  width += this.spaceWidth;
               } else if (ch > ' ') {
                  short glyph = this.charIndex[ch];
                  // The advance is box width plus one plus charSpacing: bounds 0 to 5 with spacing
                  // 1 give 7.
                  width += this.frameBounds[glyph][2] - this.frameBounds[glyph][0] + 1 + this.charSpacing;
               } else if (ch == '\n') {
                  break;
               }
            }
         }

         return width;
      } else {
         return 0;
      }
   }

   /**
    * Each line holding any non-newline character adds maxCharHeight once, and each newline adds
    * lineSpacing. Example: "ab\ncd" with height 10 and spacing 0 gives 20.
    */
   public final int getTextHeight(String text) {
      if (text != null && text.length() != 0) {
         int height = 0;
         boolean lineStarted = false;
         int length = text.length();

         for(int i = 0; i < length; ++i) {
            char ch;
            if ((ch = text.charAt(i)) != 194 && ch != '*') {
               if (ch == '\n') {
                  height += this.lineSpacing;
                  lineStarted = false;
               } else if (!lineStarted) {
                  height += this.maxCharHeight;
                  lineStarted = true;
               }
            }
         }

         return height;
      } else {
         return 0;
      }
   }

   /**
    * Two passes: the first measures each line to fix its start x and the block's top, and the
    * second draws glyphs through drawPart. An anchor of 0 becomes 9, which sets bit 8.
    */
   public final void drawText(Graphics g, String text, int x, int y, int anchor) {
      int penX = 0;
      int lastLine = 0;
      int line = 0;
      if (anchor == 0) {
         anchor = 9;
      }

      penX = x;
      int top = y;
      int lineWidth = 0;
      int totalHeight = 0;
      int length = text.length();

      char ch;
      short glyph;
      // first pass: measure each line to compute its start position
      for(int i = 0; i < length; ++i) {
         // A '*' is measured only when the next character is also '*'. Otherwise the pair is
         // measured by the width of the letter after the '*'.
         if ((ch = text.charAt(i)) != 194 && (ch != '*' || text.charAt(i + 1) == '*')) {
            if (ch == ' ') {
               lineWidth += this.spaceWidth;
            } else if (ch > ' ') {
               glyph = this.charIndex[ch];
               lineWidth += this.frameBounds[glyph][2] - this.frameBounds[glyph][0] + 1 + this.charSpacing;
            } else if (ch == '\n') {
               // Bit 16 centres each line on x and bit 2 ends it at x. Example: a 40-wide line at
               // x 100 centred starts at 80.
               if ((anchor & 16) != 0) {
                  penX = x - (lineWidth >> 1);
               } else if ((anchor & 2) != 0) {
                  penX = x - lineWidth;
               }

               this.lineX[lastLine] = (short)penX;
               ++lastLine;
               penX = x;
               totalHeight += this.maxCharHeight + this.lineSpacing;
               lineWidth = 0;
            }
         }
      }

      // The last line has no newline after it, so its start is stored here.
      if ((anchor & 16) != 0) {
         penX = x - lineWidth / 2;
      } else if ((anchor & 2) != 0) {
         penX = x - lineWidth;
      }

      this.lineX[lastLine] = (short)penX;
      // totalHeight excludes the last line, so with bit 8 the last line's top lands on y. With
      // three lines of height 10 and spacing 0, top is y minus 20.
      if ((anchor & 8) != 0) {
         top = y - totalHeight;
      } else if ((anchor & 32) != 0) {
         top = y - (totalHeight >> 1);
      }

      for(int i = 0; i <= lastLine; ++i) {
         this.lineY[i] = (short)(top + i * (this.maxCharHeight + this.lineSpacing));
      }

      penX = this.lineX[line];
      short penY = this.lineY[line];

      // second pass: draw the glyphs; '*' followed by a letter selects a special glyph
      for(int i = 0; i < text.length(); ++i) {
         if ((ch = text.charAt(i)) != 194) {
            int specialIndex;
            short charGlyph;
            if (ch == ' ') {
               penX += this.spaceWidth;
            } else if (ch == '*') {
               ++i;
               // The character after '*' chooses an index into charIndex: A 1, E 2, I 3, O 4, U 5,
               // '*' 42 (its own code), and anything else, N included, 0.
               specialIndex = (ch = text.charAt(i)) != 'A' && ch != 'a' ? (ch != 'E' && ch != 'e' ? (ch != 'I' && ch != 'i' ? (ch != 'O' && ch != 'o' ? (ch != 'U' && ch != 'u' ? (ch != 'N' && ch != 'n' ? (ch == '*' ? 42 : 0) : 0) : 5) : 4) : 3) : 2) : 1;
               charGlyph = this.charIndex[specialIndex];
               this.drawPart(g, charGlyph, penX, penY, 0);
               penX += this.frameBounds[charGlyph][2] - this.frameBounds[charGlyph][0] + 1 + this.charSpacing;
            } else if (ch > ' ') {
               charGlyph = this.charIndex[ch];
               this.drawPart(g, charGlyph, penX, penY, 0);
               penX += this.frameBounds[charGlyph][2] - this.frameBounds[charGlyph][0] + 1 + this.charSpacing;
            } else if (ch == '\n') {
               ++line;
               penX = this.lineX[line];
               penY = this.lineY[line];
            }
         }
      }

   }

   /**
    * Draws straight from the image with no matrix. Orientations 0 to 7 map to the Sprite
    * transforms, and any other value draws untransformed.
    */
   public final void drawFrame(Graphics g, int frame, int x, int y, int orientation) {
      int srcX = this.frames[frame][2];
      int srcY = this.frames[frame][3];
      int width = this.frames[frame][4];
      int height = this.frames[frame][5];
      Image image = this.images[this.imageIndex];
      int transform = Sprite.TRANS_NONE;
      if (orientation == 1) {
         transform = Sprite.TRANS_ROT90;
      } else if (orientation == 2) {
         transform = Sprite.TRANS_ROT180;
      } else if (orientation == 3) {
         transform = Sprite.TRANS_ROT270;
      } else if (orientation == 4) {
         transform = Sprite.TRANS_MIRROR;
      } else if (orientation == 5) {
         transform = Sprite.TRANS_MIRROR_ROT90;
      } else if (orientation == 6) {
         transform = Sprite.TRANS_MIRROR_ROT180;
      } else if (orientation == 7) {
         transform = Sprite.TRANS_MIRROR_ROT270;
      }

      g.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
   }

   /**
    * First applies the piece orientation to the current matrix, then maps the origin and the far
    * corner through it. The direction between the two results picks the transform and start point
    * passed to drawRegion.
    */
   private void drawFrameOriented(Graphics g, int frame, int orientation) {
      int srcX = this.frames[frame][2];
      int srcY = this.frames[frame][3];
      int width = this.frames[frame][4];
      int height = this.frames[frame][5];
      Image image = this.images[this.imageIndex];
      switch(orientation) {
      case 1:
         this.rotate(1);
         break;
      case 2:
         this.rotate(2);
         break;
      case 3:
         this.rotate(3);
         break;
      case 4:
         this.flipHorizontal(-1, 1);
         break;
      case 6:
         this.flipHorizontal(-1, 1);
         this.rotate(2);
      }

      int[] delta = this.tempPoint;
      int[] start = this.startPoint;
      int[] end = this.endPoint;
      this.tempPoint[0] = 0;
      this.tempPoint[1] = 0;
      this.tempPoint[2] = 1;
      this.transformPoint(this.tempPoint, start);
      // widen square frames so the transformed diagonal tells rotation apart
      int probeX = width == height ? width + 1 : width;
      int probeY = height;
      this.tempPoint[0] = probeX;
      this.tempPoint[1] = probeY;
      this.tempPoint[2] = 1;
      this.transformPoint(this.tempPoint, end);
      int transform = Sprite.TRANS_NONE;
      int drawX = start[0];
      int drawY = start[1];
      delta[0] = end[0] - start[0];
      delta[1] = end[1] - start[1];
      if (delta[0] == probeX && delta[1] == probeY) {
         transform = Sprite.TRANS_NONE;
      } else if (delta[0] == -probeX && delta[1] == probeY) {
         // drawRegion anchors the transformed region at its top-left, so with no piece orientation
         // the start is shifted back by the mirrored extent.
         if (orientation == 0) {
            drawX -= width;
         }

         transform = Sprite.TRANS_MIRROR;
      } else if (delta[0] == probeX && delta[1] == -probeY) {
         if (orientation == 0) {
            drawY -= height;
         }

         transform = Sprite.TRANS_MIRROR_ROT180;
      } else if (delta[0] == -probeY && delta[1] == -probeX) {
         if (orientation == 0) {
            drawX -= width;
            drawY -= height;
         }

         transform = Sprite.TRANS_MIRROR_ROT90;
      } else if (delta[0] == -probeY && delta[1] == probeX) {
         if (orientation == 0) {
            drawX -= height;
         }

         transform = Sprite.TRANS_ROT90;
      } else if (delta[0] == -probeX && delta[1] == -probeY) {
         if (orientation == 0) {
            drawX -= width;
            drawY -= height;
         }

         transform = Sprite.TRANS_ROT180;
      } else if (delta[0] == probeY && delta[1] == -probeX) {
         if (orientation == 0) {
            drawY -= width;
         }

         transform = Sprite.TRANS_ROT270;
      }

      g.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 0);
   }

   /**
    * Returns the horizontal extent of the bounding box of entry 0, max minus min.
    */
   public final int getWidth(int index) {
      return this.frameBounds[0][2] - this.frameBounds[0][0];
   }

   public final int getHeight(int index) {
      return this.frameBounds[0][3] - this.frameBounds[0][1];
   }

   public final int getFrameWidth(int frame) {
      return this.frames[frame][4];
   }

   public final int getFrameHeight(int frame) {
      return this.frames[frame][5];
   }

   /**
    * Each piece starts from the matrix saved before it, so offsets and orientations of earlier
    * pieces do not carry over.
    */
   public final void drawPart(Graphics g, int part, int x, int y, int unused) {
      this.resetMatrix();
      this.translate(x, y);

      for (int i = 0; i < parts[part].length; ++i) {
         this.saveMatrix(savedMatrix);
         this.translate(parts[part][i][1], parts[part][i][2]);
         drawFrameOriented(g, parts[part][i][0], parts[part][i][3]);
         this.restoreMatrix(savedMatrix);
      }

   }

   /**
    * With resetTransform false the caller's matrix is kept, as drawState needs. The orientation is
    * applied after the translation, so the whole group turns around (x, y).
    */
   public final void drawParts(Graphics g, int part, int x, int y, int orientation, boolean resetTransform) {
      if (resetTransform) {
         this.resetMatrix();
         this.translate(x, y);
      }

      switch(orientation) {
      default:
         break;
      case 1:
         this.rotate(1);
         break;
      case 2:
         this.rotate(2);
         break;
      case 3:
         this.rotate(3);
         break;
      case 4:
         this.flipHorizontal(-1, 1);
         break;
      case 5:
         this.flipHorizontal(-1, 1);
         this.rotate(-1);
         break;
      case 6:
         this.flipHorizontal(-1, 1);
         this.rotate(2);
         break;
      case 7:
         this.rotate(3);
      }

      for (int i = 0; i < parts[part].length; ++i) {
         this.saveMatrix(savedMatrix);
         this.translate(parts[part][i][1], parts[part][i][2]);
         drawFrameOriented(g, parts[part][i][0], parts[part][i][3]);
         this.restoreMatrix(savedMatrix);
      }

   }

   /**
    * Adds the state to states. animation is not set here, so initState must run before updateState
    * or drawState.
    */
   public final Petal createState() {
      Petal state = new Petal();
      state.step = 0;
      state.delay = 0;
      state.tick = 0;
      state.loop = false;
      state.finished = false;
      this.states.addElement(state);
      return state;
   }

   public final void initState(Petal state, int animation, boolean loop) {
      // delay is left as it was.
      state.animation = animation;
      state.loop = loop;
      state.reverse = false;
      state.finished = false;
      state.tick = 0;
      state.step = 0;
   }

   public final void updateState(Petal state) {
      if (state.finished) {
         return;
      }

      // tick counts calls within a step. With delay 2 a step lasts three calls: 0 to 1, 1 to 2,
      // then advance.
      if (state.tick < state.delay) {
         if (!state.reverse) {
            ++state.tick;
         } else {
            --state.tick;
         }
      } else {
         state.tick = 0;
         int animation = state.animation;
         ++state.step;
         // At the end of a forward run a looping state wraps to step 0. Otherwise it stays on the
         // last step and becomes finished, after which updateState does nothing until initState.
         if (!state.reverse && state.step >= animations[animation].length) {
            if (state.loop) {
               state.step = 0;
            } else {
               --state.step;
               state.finished = true;
            }
         } else if (state.step <= 0) {
            if (state.loop) {
               state.step = animations[animation].length - 1;
            } else {
               state.step = 0;
               state.finished = true;
            }
         }
      }
   }

   /**
    * The matrix order is position, then the step offset, then the step's part and orientation
    * through drawParts.
    */
   public final void drawState(Graphics g, Petal state, int x, int y, int unused) {
      this.resetMatrix();
      this.translate(x, y);
      this.translate(this.animations[state.animation][state.step][1], this.animations[state.animation][state.step][2]);
      this.drawParts(g, this.animations[state.animation][state.step][0], 0, 0, this.animations[state.animation][state.step][3], false);
   }

   private void resetMatrix() {
      this.currentMatrix[0][0] = 1;
      this.currentMatrix[0][1] = 0;
      this.currentMatrix[0][2] = 0;
      this.currentMatrix[1][0] = 0;
      this.currentMatrix[1][1] = 1;
      this.currentMatrix[1][2] = 0;
      this.currentMatrix[2][0] = 0;
      this.currentMatrix[2][1] = 0;
      this.currentMatrix[2][2] = 1;
   }

   /**
    * Multiplies by a matrix that negates x, mirroring about the local vertical axis.
    */
   private void flipHorizontal(int scaleX, int scaleY) {
      this.tempMatrix[0][0] = -1;
      this.tempMatrix[0][1] = 0;
      this.tempMatrix[0][2] = 0;
      this.tempMatrix[1][0] = 0;
      this.tempMatrix[1][1] = 1;
      this.tempMatrix[1][2] = 0;
      this.tempMatrix[2][0] = 0;
      this.tempMatrix[2][1] = 0;
      this.tempMatrix[2][2] = 1;
      this.multiplyMatrix(this.tempMatrix);
   }

   private void translate(int dx, int dy) {
      this.tempMatrix[0][0] = 1;
      this.tempMatrix[0][1] = 0;
      this.tempMatrix[0][2] = dx;
      this.tempMatrix[1][0] = 0;
      this.tempMatrix[1][1] = 1;
      this.tempMatrix[1][2] = dy;
      this.tempMatrix[2][0] = 0;
      this.tempMatrix[2][1] = 0;
      this.tempMatrix[2][2] = 1;
      this.multiplyMatrix(this.tempMatrix);
   }

   /**
    * Step 1 maps (x, y) to (-y, x), step 2 negates both, and steps 3 and -1 map (x, y) to (y, -x).
    */
   private void rotate(int steps) {
      int m00 = 0;
      int m01 = 0;
      int m10 = 0;
      int m11 = 0;
      if (steps == 1) {
         m00 = 0;
         m01 = -1;
         m10 = 1;
         m11 = 0;
      } else if (steps == -1) {
         m00 = 0;
         m01 = 1;
         m10 = -1;
         m11 = 0;
      } else if (steps == 2) {
         m00 = -1;
         m01 = 0;
         m10 = 0;
         m11 = -1;
      } else if (steps == 3) {
         m00 = 0;
         m01 = 1;
         m10 = -1;
         m11 = 0;
      }

      this.tempMatrix[0][0] = m00;
      this.tempMatrix[0][1] = m01;
      this.tempMatrix[0][2] = 0;
      this.tempMatrix[1][0] = m10;
      this.tempMatrix[1][1] = m11;
      this.tempMatrix[1][2] = 0;
      this.tempMatrix[2][0] = 0;
      this.tempMatrix[2][1] = 0;
      this.tempMatrix[2][2] = 1;
      this.multiplyMatrix(this.tempMatrix);
   }

   /**
    * Computes current times m, so the factor added last acts first on a point. Example:
    * translate(10, 0) then rotate(1) maps (1, 0) to (0, 1), then to (10, 1).
    */
   private void multiplyMatrix(int[][] m) {
      int r00 = this.currentMatrix[0][0] * m[0][0] + this.currentMatrix[0][1] * m[1][0] + this.currentMatrix[0][2] * m[2][0];
      int r01 = this.currentMatrix[0][0] * m[0][1] + this.currentMatrix[0][1] * m[1][1] + this.currentMatrix[0][2] * m[2][1];
      int r02 = this.currentMatrix[0][0] * m[0][2] + this.currentMatrix[0][1] * m[1][2] + this.currentMatrix[0][2] * m[2][2];
      int r10 = this.currentMatrix[1][0] * m[0][0] + this.currentMatrix[1][1] * m[1][0] + this.currentMatrix[1][2] * m[2][0];
      int r11 = this.currentMatrix[1][0] * m[0][1] + this.currentMatrix[1][1] * m[1][1] + this.currentMatrix[1][2] * m[2][1];
      int r12 = this.currentMatrix[1][0] * m[0][2] + this.currentMatrix[1][1] * m[1][2] + this.currentMatrix[1][2] * m[2][2];
      int r20 = this.currentMatrix[2][0] * m[0][0] + this.currentMatrix[2][1] * m[1][0] + this.currentMatrix[2][2] * m[2][0];
      int r21 = this.currentMatrix[2][0] * m[0][1] + this.currentMatrix[2][1] * m[1][1] + this.currentMatrix[2][2] * m[2][1];
      int r22 = this.currentMatrix[2][0] * m[0][2] + this.currentMatrix[2][1] * m[1][2] + this.currentMatrix[2][2] * m[2][2];
      this.currentMatrix[0][0] = r00;
      this.currentMatrix[0][1] = r01;
      this.currentMatrix[0][2] = r02;
      this.currentMatrix[1][0] = r10;
      this.currentMatrix[1][1] = r11;
      this.currentMatrix[1][2] = r12;
      this.currentMatrix[2][0] = r20;
      this.currentMatrix[2][1] = r21;
      this.currentMatrix[2][2] = r22;
   }

   /**
    * Works in homogeneous coordinates. The bottom row stays 0, 0, 1 under these factors, so w
    * stays 1.
    */
   private void transformPoint(int[] point, int[] result) {
      int x = this.currentMatrix[0][0] * point[0] + this.currentMatrix[0][1] * point[1] + this.currentMatrix[0][2] * point[2];
      int y = this.currentMatrix[1][0] * point[0] + this.currentMatrix[1][1] * point[1] + this.currentMatrix[1][2] * point[2];
      int w = this.currentMatrix[2][0] * point[0] + this.currentMatrix[2][1] * point[1] + this.currentMatrix[2][2] * point[2];
      result[0] = x;
      result[1] = y;
      result[2] = w;
   }

   /**
    * A single level of save and restore, so nested drawing that also saved into the same array
    * would overwrite it.
    */
   private void saveMatrix(int[][] target) {
      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 3; ++col) {
            target[row][col] = this.currentMatrix[row][col];
         }
      }

   }

   private void restoreMatrix(int[][] source) {
      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 3; ++col) {
            this.currentMatrix[row][col] = source[row][col];
         }
      }

   }
}
