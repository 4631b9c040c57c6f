/*
 * Models one falling enemy: mode 0 is a gremlin that falls, may launch a timed moco attack,
 * explodes and drops away, while mode 1 holds only a moco animation and is skipped by update and
 * render. All instances share three static sprite sheets, loaded by the first construction. Each
 * tick the caller runs update() to advance position, animation and timers, then render() and
 * drawAttack() to draw. State 0 is falling, 1 is exploding and 2 is falling after the explosion;
 * setState restarts the matching animation, and update moves on from 1 to 2 by itself.
 */
import javax.microedition.lcdui.Graphics;

public final class Ball {
   /**
    * Shared by every Ball; only gremlinSheet is checked before loading, so all three sheets are
    * loaded together on the first construction.
    */
   private static SpriteSheet gremlinSheet;
   private static SpriteSheet mocoSheet;
   private static SpriteSheet explosionSheet;
   private Petal gremlinState;
   private Petal mocoState;
   private Petal explosionState;
   private String label = "0";
   private String hint = "0";
   /**
    * 0 for gremlins from createGremlin, 1 for mocos from createMoco; update, render and drawAttack
    * act only on mode 0.
    */
   private int mode;
   private int posX;
   private int posY;
   /**
    * Position captured when an attack starts; the moco animation is drawn here while the gremlin
    * keeps falling.
    */
   private int hitX;
   private int hitY;
   /**
    * Counts update calls from 0 to 4, so posY advances only on every fifth update.
    */
   private int frameCounter;
   private int state;
   private boolean flipped;
   private boolean hidden;
   private boolean attacking;
   private int health;
   private boolean healthChanged;
   private boolean active;
   private boolean alerted;
   /**
    * Counts render calls during an alert, cycling 0 to 9; the label shows for the first five of
    * each cycle, giving a blink.
    */
   private int blinkCount;
   private long alertTime;
   private int variant;
   private long attackTime;
   private int speed;

   private Ball() {
      if (gremlinSheet == null) {
         // Slot i - 1 holds gremlin<i>.act, so slot 0 holds gremlin1.act.
         byte[][] actFiles = new byte[6][];

         int i;
         for(i = 1; i <= 6; ++i) {
            actFiles[i - 1] = PlagueGame.loadResource("gremlin" + i + ".act");
         }

         byte[] gremlinPng = PlagueGame.loadResource("/gremlin.png");
         byte[] gremlinSprite = PlagueGame.loadResource("/gremlin.bsprite");
         gremlinSheet = new SpriteSheet(gremlinSprite, gremlinPng, actFiles);
         byte[] mocoPng = PlagueGame.loadResource("/moco.png");
         byte[] mocoSprite = PlagueGame.loadResource("/moco.bsprite");
         mocoSheet = new SpriteSheet(mocoSprite, mocoPng);
         byte[] explosionPng = PlagueGame.loadResource("/explosion.png");
         byte[] explosionSprite = PlagueGame.loadResource("/explosion.bsprite");
         explosionSheet = new SpriteSheet(explosionSprite, explosionPng);
      }

   }

   /**
    * Builds a gremlin at full health 100, active, falling at speed 1 with a random image variant
    * and per-animation delays.
    */
   public static Ball createGremlin() {
      Ball gremlin = new Ball();
      gremlin.mode = 0;
      gremlin.posX = 0;
      gremlin.posY = 0;
      gremlin.flipped = false;
      gremlin.frameCounter = 0;
      gremlin.state = 0;
      gremlin.speed = 1;
      gremlin.gremlinState = gremlinSheet.createState();
      gremlin.explosionState = explosionSheet.createState();
      gremlin.mocoState = mocoSheet.createState();
      gremlin.health = 100;
      gremlin.healthChanged = false;
      gremlin.active = true;
      // Gives 0 to 5; render copies it into the shared sheet's imageIndex before each draw, so
      // each gremlin keeps its own look.
      gremlin.variant = PlagueGame.random.nextInt(6);
      gremlinSheet.initState(gremlin.gremlinState, 0, true);
      gremlin.gremlinState.delay = 5;
      gremlin.explosionState.delay = 4;
      gremlin.mocoState.delay = 4;
      return gremlin;
   }

   /**
    * Only mocoState is created here, so the gremlin and explosion states stay unset for this
    * instance.
    */
   public static Ball createMoco() {
      Ball moco = new Ball();
      moco.mode = 1;
      moco.posX = 0;
      moco.posY = 0;
      moco.flipped = false;
      moco.hidden = false;
      moco.mocoState = mocoSheet.createState();
      return moco;
   }

   public final int getMode() {
      return this.mode;
   }

   /**
    * Also clears alerted, which ends any label blink in progress.
    */
   public final void setActive(boolean active) {
      this.active = active;
      this.alerted = false;
   }

   public final void update() {
      if (this.mode == 0) {
         if (this.state == 0) {
            // Start blinking the label once the gremlin falls past the height matching its health.
            if (this.active && this.health < 100 && !this.healthChanged) {
               // Health 50 gives 50 * 320 / 100 = 160, so the alert starts once posY reaches 160;
               // at health 100 the check above never passes.
               int alertThreshold = this.health * 320 / 100;
               if (this.posY >= alertThreshold) {
                  // Must come before setting alerted, because setActive(false) clears alerted.
                  this.setActive(false);
                  this.alertTime = System.currentTimeMillis();
                  this.alerted = true;
                  this.blinkCount = 0;
               }
            }

            // Above y 80, or while an attack runs, no new attack starts; an attack ends 3000 ms
            // after it began.
            if (this.attacking || this.posY < 80) {
               mocoSheet.updateState(this.mocoState);
               if (System.currentTimeMillis() - this.attackTime > 3000L) {
                  this.attacking = false;
               }
            } else {
               // posY is at least 80 here, so nextInt gets a positive bound; at posY 80 an attack
               // starts with a chance of 1 in 80 per update, and lower gremlins attack less often.
               PlagueGame.random.setSeed(System.currentTimeMillis());
               if (PlagueGame.random.nextInt(this.posY) == 0 && !PlagueGame.cleanerActive) {
                  this.hitX = this.posX;
                  this.hitY = this.posY;
                  this.attackTime = System.currentTimeMillis();
                  mocoSheet.initState(this.mocoState, 0, false);
                  this.attacking = true;
               }
            }

            if (this.frameCounter >= 4) {
               this.posY += this.speed;
               this.frameCounter = 0;
            } else {
               ++this.frameCounter;
            }

            gremlinSheet.updateState(this.gremlinState);
         } else if (this.state == 1) {
            explosionSheet.updateState(this.explosionState);
            // Stays in state 1 until the explosion animation reports finished, then moves to state
            // 2.
            if (!this.explosionState.finished) {
               return;
            }

            this.setState(2);
         } else if (this.state == 2) {
            // Falls a fixed 3 pixels every update, ignoring speed and frameCounter.
            this.posY += 3;
            gremlinSheet.updateState(this.gremlinState);
         }
      }

   }

   public final boolean isAttacking() {
      return this.mode == 0 ? this.attacking : false;
   }

   public final void cancelAttack(boolean ignored) {
      if (this.mode == 0) {
         this.attacking = false;
      }

   }

   public final int getHitX() {
      return this.hitX;
   }

   public final int getHitY() {
      return this.hitY;
   }

   public final void drawAttack(Graphics g) {
      if (this.mode == 0 && this.attacking) {
         mocoSheet.drawState(g, this.mocoState, this.hitX, this.hitY, 0);
      }

   }

   /**
    * Clearing healthChanged lets update re-check the alert threshold against the new health.
    */
   public final void setHealth(int health, boolean ignored) {
      this.health = health;
      this.healthChanged = false;
   }

   public final void render(Graphics g) {
      if (this.mode == 0) {
         // The sheet is shared, so this must be set before every draw of this gremlin.
         gremlinSheet.imageIndex = this.variant;
         if (this.state == 0) {
            gremlinSheet.drawState(g, this.gremlinState, this.posX, this.posY, 0);
            if (this.active) {
               PlagueGame.numberFont.drawText(g, this.label, this.posX, this.posY, 16);
            } else if (this.alerted) {
               // The blink lasts 2000 ms from alertTime; after that alerted is cleared and the
               // label is no longer drawn.
               if (System.currentTimeMillis() - this.alertTime > 2000L) {
                  this.alerted = false;
               } else if (this.blinkCount < 5) {
                  PlagueGame.numberFont.drawText(g, this.label, this.posX, this.posY, 16);
               }

               ++this.blinkCount;
               if (this.blinkCount == 10) {
                  this.blinkCount = 0;
                  return;
               }
            }
         } else if (this.state == 1) {
            explosionSheet.drawState(g, this.explosionState, this.posX, this.posY, 0);
         } else if (this.state == 2) {
            gremlinSheet.drawState(g, this.gremlinState, this.posX, this.posY, 0);
         }
      }

   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final boolean isFlipped() {
      return this.flipped;
   }

   public final void setFlipped(boolean flipped) {
      this.flipped = flipped;
   }

   public final void setSpeed(int speed) {
      this.speed = speed;
   }

   public final int getState() {
      return this.state;
   }

   /**
    * Each state restarts its own animation: 0 sets gremlin action 0, 2 sets gremlin action 1, and
    * 1 sets explosion action 0.
    */
   public final void setState(int state) {
      this.state = state;
      if (this.state == 2) {
         gremlinSheet.initState(this.gremlinState, 1, true);
      } else if (this.state == 0) {
         gremlinSheet.initState(this.gremlinState, 0, true);
      } else if (this.state == 1) {
         explosionSheet.initState(this.explosionState, 0, false);
      }

   }

   public final String getHint() {
      return this.hint;
   }

   public final void setHint(String hint) {
      this.hint = hint;
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final String getLabel() {
      return this.label;
   }
}
