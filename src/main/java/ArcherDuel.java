/*
 * Runs one duel scene between two tower areas, each a TowerAreaManager, on a ground wider than the
 * screen. paint is the per-frame driver: it draws sky and clouds, paints the two areas with the
 * projectile between them in an order set by whose turn it is, then applies held movement through
 * shift. offsetX is the ground's horizontal scroll, kept between screenWidth - groundLength and 0.
 * begin must run after construction and before paint, because it reads the ground length, resets
 * both areas and places the clouds. The public static aim and flag fields are shared by every
 * instance.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArcherDuel {
   
   /**
    * Side codes, compared against side and turnSide.
    */
   public static byte SIDE_LEFT = 2;
   public static byte SIDE_RIGHT = 3;
   public static int totalShift = 0;
   /**
    * Fixed-point direction factors over scale 100000, read by stepProjectile; neither one is
    * reassigned in this class.
    */
   private int launchCos = 7071;
   private int launchSin = 7071;
   /**
    * Projectile position in ground coordinates; resetAim parks it at (-100, -100).
    */
   public static int aimX = 0;
   public static int aimY = 0;
   private int shotStartX = 0;
   private int deltaX = 0;
   private int deltaY = 0;
   private int cosTerm = 0;
   private int launchSpeed = 0;
   private int shotPower = 0;
   private int forceTerm = 0;
   private int scale = 0;
   public byte wind = 0;
   private int gravityScale = 0;
   private int windScale = 0;
   private int shotType = 0;
   /**
    * Scaled distance from the screen edge at which applyInput starts scrolling after the
    * projectile.
    */
   private final int edgeMargin = CatapultCanvas.scale(50);
   private TowerAreaManager leftCannon;
   private TowerAreaManager rightCannon;
   private int screenWidth;
   private int screenHeight;
   private byte side;
   public byte turnSide;
   private int groundLength;
   /**
    * Horizontal distance the projectile moved in the last frame; applyInput passes it to shift.
    */
   private int pendingDelta = 0;
   /**
    * Current scroll of the ground; 0 shows its left end and screenWidth - groundLength its right
    * end.
    */
   private int offsetX = 0;
   private Image backgroundImage;
   private boolean projectileActive = false;
   public boolean shooting = false;
   public static boolean movingLeft = false;
   private boolean movingRight = false;
   public boolean switchPending = false;
   public boolean turnOverPending = false;
   private boolean turnEnded = false;
   /**
    * When true, updateShot ends the flight early; updateShot and simulateShot set it back to
    * false.
    */
   public static boolean shotFinished = false;
   /**
    * Step count t of the current flight; the position depends on both t and t * t.
    */
   private int simStep = 0;
   private int stepSquared = 0;
   /**
    * Each row holds a cloud's x, its y, and an index into cloudRects.
    */
   private int[][] clouds;
   private byte animTick = 0;
   private int cloudCount;
   private int tickCounter = 0;
   private EventSink match;
   private SpriteSheet cloudSprites;
   private int[][] cloudRects;
   private Animation projectileAnim;
   private int pushSpeed;
   private int projectileWidth;
   private int projectileHeight;
   private int cloudWrap;
   private byte[] cloudHeights;


   public ArcherDuel(EventSink match, int screenWidth, int screenHeight, Hashtable config) {
      this.match = match;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      this.loadConfig(config);
   }

   /**
    * Both areas get the same sprite sheets and layouts and differ only in side code and terrain. A
    * missing key yields null, and parseInt or a later call then throws; a wrong type fails its
    * cast. The catch absorbs either failure, leaving the fields after that point unset.
    */
   private final void loadConfig(Hashtable config) {
      try {
         this.cloudRects = (int[][])config.get("MO_9");
         this.pushSpeed = Integer.parseInt((String)config.get("MO_10"));
         this.cloudHeights = (byte[])config.get("MO_14");
         this.cloudWrap = Integer.parseInt((String)config.get("MO_13"));
         this.cloudCount = Integer.parseInt((String)config.get("MO_21"));
         this.projectileWidth = Integer.parseInt((String)config.get("MO_11"));
         this.projectileHeight = Integer.parseInt((String)config.get("MO_12"));
         this.projectileAnim = new Animation("GAME_PROJECTILE_ANIM", (SpriteSheet)config.get("MO_7"));
         this.projectileAnim.frameDelay = 2;
         // The background image is read only under soundEnabled, and drawSky checks the same flag
         // to choose between this image and a flat fill.
         if(BaseCanvas.soundEnabled) {
            this.backgroundImage = (Image)config.get("MO_6");
         }

         this.cloudSprites = (SpriteSheet)config.get("MO_8");
         this.clouds = new int[this.cloudCount][3];
         byte[][] areaSprites = (byte[][])config.get("MO_15");
         byte[] treeSprite = (byte[])config.get("MO_22");
         byte[][] areaOffsets = (byte[][])config.get("MO_16");
         int[][] fireLayouts = (int[][])config.get("MO_17");
         int[] towerLayout = (int[])config.get("MO_18");
         Image groundImage = (Image)config.get("MO_19");
         this.leftCannon = new TowerAreaManager(this.match, SIDE_LEFT, (SpriteSheet)config.get("MO_1"), (SpriteSheet)config.get("MO_2"), (SpriteSheet)config.get("MO_3"), (SpriteSheet)config.get("MO_4"), (SpriteSheet)config.get("MO_5"), (SpriteSheet)config.get("MO_20"), this.projectileWidth, this.projectileHeight, areaSprites, areaOffsets, fireLayouts, towerLayout, groundImage, this.match.getLeftTerrain(), treeSprite);
         this.rightCannon = new TowerAreaManager(this.match, SIDE_RIGHT, (SpriteSheet)config.get("MO_1"), (SpriteSheet)config.get("MO_2"), (SpriteSheet)config.get("MO_3"), (SpriteSheet)config.get("MO_4"), (SpriteSheet)config.get("MO_5"), (SpriteSheet)config.get("MO_20"), this.projectileWidth, this.projectileHeight, areaSprites, areaOffsets, fireLayouts, towerLayout, groundImage, this.match.getRightTerrain(), treeSprite);
      } catch (Exception ex) {
         ;
      }
   }

   /**
    * groundLength must be read before initClouds and the resets, which both use it. Input stays
    * off on both areas until activateOwn or activateOther. The right side starts fully scrolled to
    * the right end; for example, screen 240 and ground 720 give offsetX -480.
    */
   public final void begin(byte side) {
      this.side = side;
      this.groundLength = this.match.getGroundLength();
      this.projectileActive = false;
      movingLeft = false;
      this.movingRight = false;
      this.resetAim();
      this.initClouds();
      this.leftCannon.reset(this.groundLength, this.match.getLeftX(), this.match.getLeftY(), this.match.getLeftTerrain());
      this.rightCannon.reset(this.groundLength, this.match.getRightX(), this.match.getRightY(), this.match.getRightTerrain());
      this.leftCannon.inputEnabled = false;
      this.rightCannon.inputEnabled = false;
      if(side == SIDE_RIGHT) {
         this.offsetX = this.screenWidth - this.groundLength;
         this.projectileAnim.setActionWithListener("ACTION_FLY_LEFT", null, null);
      } else {
         this.offsetX = 0;
      }

      this.switchPending = true;
      this.turnOverPending = false;
   }

   /**
    * Nulls the areas, animation and match, so paint and every delegating method fail after this
    * call.
    */
   public final void release() {
      this.leftCannon.release();
      this.rightCannon.release();
      this.leftCannon = null;
      this.rightCannon = null;
      this.backgroundImage = null;
      this.match = null;
      this.cloudSprites = null;
      this.projectileAnim = null;
   }

   public final void paint(Graphics g) {
      this.drawSky(g);
      this.drawClouds(g);
      // When the left area holds the turn, the right area is painted first and the left last, so
      // the shooter is drawn over the projectile; otherwise the order is reversed. Each area is
      // skipped once offsetX has scrolled more than CatapultCanvas.scrollWidth beyond its side of
      // the range.
      if(this.match.isMyTurn() && this.side == SIDE_LEFT || !this.match.isMyTurn() && this.side == SIDE_RIGHT) {
         if(this.offsetX < CatapultCanvas.scrollWidth + this.screenWidth - this.groundLength) {
            this.rightCannon.paint(g, this.offsetX, this.shooting);
         }

         this.updateShot(g);
         if(this.offsetX > -CatapultCanvas.scrollWidth) {
            this.leftCannon.paint(g, this.offsetX, this.shooting);
         }
      } else {
         if(this.offsetX > -CatapultCanvas.scrollWidth) {
            this.leftCannon.paint(g, this.offsetX, this.shooting);
         }

         this.updateShot(g);
         if(this.offsetX < CatapultCanvas.scrollWidth + this.screenWidth - this.groundLength) {
            this.rightCannon.paint(g, this.offsetX, this.shooting);
         }
      }

      // Runs after drawing, so any scroll change it makes shows on the next frame.
      this.applyInput();
   }

   /**
    * The sign is flipped for SIDE_RIGHT, so a held direction scrolls the ground the opposite way
    * for the two sides. During a flight the view follows the projectile by pendingDelta. It does
    * so only once the projectile is within edgeMargin of the edge it flies toward, and while the
    * scroll can still move that way.
    */
   private final void applyInput() {
      if(movingLeft) {
         if(this.side == SIDE_LEFT) {
            this.shift(-this.pushSpeed);
         } else {
            this.shift(this.pushSpeed);
         }
      }

      if(this.movingRight) {
         if(this.side == SIDE_LEFT) {
            this.shift(this.pushSpeed);
         } else {
            this.shift(-this.pushSpeed);
         }
      }

      if(this.shooting) {
         if(this.projectileActive) {
            // keep the projectile in view while it nears the screen edge
            if(this.turnSide == SIDE_RIGHT) {
               if(aimX > this.screenWidth - this.edgeMargin - this.offsetX && this.offsetX >= this.screenWidth - this.groundLength) {
                  this.shift(this.pendingDelta);
               }
            } else if(aimX < this.edgeMargin - this.offsetX && this.offsetX <= 0) {
               this.shift(this.pendingDelta);
            }

            return;
         }
      }

   }

   private final void drawSky(Graphics g) {
      // Resetting the clip to the full screen means a clip left by an earlier draw does not cut
      // off the sky.
      CatapultCanvas.screen.setClip(0, 0, this.screenWidth, this.screenHeight);
      if(BaseCanvas.soundEnabled) {
         for(int i = 0; i < 3; ++i) {
            // Three copies are tiled side by side and scroll at a third of offsetX for parallax;
            // for example, offsetX -300 shifts them by -100.
            CatapultCanvas.screen.drawImage(this.backgroundImage, i * this.screenWidth + this.offsetX / 3, 0, Graphics.TOP | Graphics.LEFT);
         }

      } else {
         CatapultCanvas.screen.setColorRgb(172, 198, 224);
         CatapultCanvas.screen.fillRect(0, 0, this.screenWidth, this.screenHeight);
      }
   }

   /**
    * Clouds scroll at half of offsetX and drift by wind. When a cloud's next x would leave
    * (-cloudWrap, groundLength), it wraps instead: one with x below cloudWrap jumps to
    * groundLength, and any other to -cloudWrap. From the second call on, animTick is 1 on entry,
    * so the clouds drift on every frame.
    */
   private final void drawClouds(Graphics g) {
      for(int i = 0; i < this.clouds.length; ++i) {
         if(this.animTick == 1) {
            if(this.clouds[i][0] + this.wind > -this.cloudWrap && this.clouds[i][0] + this.wind < this.groundLength) {
               this.clouds[i][0] += this.wind;
            } else if(this.clouds[i][0] - this.cloudWrap < 0) {
               this.clouds[i][0] = this.groundLength;
            } else {
               this.clouds[i][0] = -this.cloudWrap;
            }
         }

         this.cloudSprites.drawRect(g, this.clouds[i][0] + this.offsetX / 2, this.clouds[i][1], this.cloudRects[this.clouds[i][2]]);
      }

      if(this.animTick == 1) {
         this.animTick = 0;
      }

      ++this.animTick;
   }

   private final void updateShot(Graphics g) {
      // Set when a turn closes; the next paint resets the projectile's facing, ACTION_DEFAULT for
      // a left shooter and ACTION_FLY_LEFT for a right shooter.
      if(this.turnEnded) {
         if(this.turnSide == SIDE_LEFT) {
            this.projectileAnim.setActionWithListener("ACTION_DEFAULT", null, null);
         } else {
            this.projectileAnim.setActionWithListener("ACTION_FLY_LEFT", null, null);
         }

         this.turnEnded = false;
      }

      if(this.shooting) {
         if(!shotFinished) {
            this.projectileAnim.advance();
            this.shotStartX = aimX;
            this.stepProjectile();
            // Records this frame's horizontal movement for applyInput to scroll by.
            this.pendingDelta = aimX - this.shotStartX;
         }

         // The flight ends when shotFinished is set, aimY passes 256, or the projectile leaves
         // either end of the ground.
         if(shotFinished || aimY > 256 || aimX < -this.projectileWidth || aimX > this.groundLength) {
            if(shotFinished) {
               this.resetAim();
            }

            this.projectileActive = false;
            ++this.tickCounter;
            // If a scroll limit flag is set, the turn closes at once; otherwise it waits 40 frames
            // after the flight ends.
            if(this.turnOverPending || this.switchPending) {
               this.tickCounter = 40;
            }

            if(this.tickCounter == 40) {
               if(this.side == SIDE_LEFT) {
                  // Budgets are passed with this player's own area first.
                  this.match.setBudgets(this.leftCannon.budget, this.rightCannon.budget);
               } else {
                  this.match.setBudgets(this.rightCannon.budget, this.leftCannon.budget);
               }

               this.tickCounter = 0;
               this.shooting = false;
               this.resetAim();
               this.turnEnded = true;
               shotFinished = false;
               this.match.setActivePlayer(-1);
               this.match.notifyTurnOver();
            }
         }

         // The projectile is still drawn while the turn-end frames are counted, but at the
         // position where it ended.
         if(!shotFinished) {
            this.projectileAnim.draw(g, aimX + this.offsetX, aimY);
         }
      }

   }

   public final void stopShot() {
      this.shooting = false;
   }

   /**
    * Subtracts delta from offsetX if the result stays within [screenWidth - groundLength, 0], and
    * clears both pending flags. Otherwise it clamps to the limit reached and stops that
    * direction's movement flag. For SIDE_LEFT, hitting 0 sets switchPending and hitting the low
    * end sets turnOverPending; SIDE_RIGHT does the reverse. For example, with limits -480..0,
    * offsetX -10 and delta -20 would give 10, so it clamps to 0.
    */
   public final void shift(int delta) {
      if(this.offsetX - delta <= 0 && this.offsetX - delta >= this.screenWidth - this.groundLength) {
         totalShift -= delta;
         this.offsetX -= delta;
         this.switchPending = false;
         this.turnOverPending = false;
      } else {
         if(this.offsetX - delta > 0) {
            if(this.side == SIDE_LEFT) {
               this.switchPending = true;
               movingLeft = false;
            } else {
               this.turnOverPending = true;
               this.movingRight = false;
            }

            this.offsetX = 0;
            return;
         }

         if(this.offsetX - delta < this.screenWidth - this.groundLength) {
            if(this.side == SIDE_LEFT) {
               this.turnOverPending = true;
               this.movingRight = false;
            } else {
               this.switchPending = true;
               movingLeft = false;
            }

            this.offsetX = this.screenWidth - this.groundLength;
         }
      }

   }

   public final void startMoveLeft() {
      movingLeft = true;
   }

   public final void startMoveRight() {
      this.movingRight = true;
   }

   public final void pushRight() {
      this.shift(this.pushSpeed);
   }

   public final void pushLeft() {
      this.shift(-this.pushSpeed);
   }

   /**
    * Exactly one area takes input: this player's own area here, and the other area in
    * activateOther.
    */
   public final void activateOwn() {
      if(this.side == SIDE_LEFT) {
         this.leftCannon.inputEnabled = true;
         this.rightCannon.inputEnabled = false;
      } else {
         this.leftCannon.inputEnabled = false;
         this.rightCannon.inputEnabled = true;
      }

   }

   public final void activateOther() {
      if(this.side == SIDE_LEFT) {
         this.leftCannon.inputEnabled = false;
         this.rightCannon.inputEnabled = true;
      } else {
         this.leftCannon.inputEnabled = true;
         this.rightCannon.inputEnabled = false;
      }

   }

   public final boolean isOwnReady() {
      return this.side == SIDE_LEFT?this.leftCannon.needsRedraw:this.rightCannon.needsRedraw;
   }

   public final boolean isOtherReady() {
      return this.side == SIDE_RIGHT?this.leftCannon.needsRedraw:this.rightCannon.needsRedraw;
   }

   private final void resetAim() {
      aimX = -100;
      aimY = -100;
   }

   /**
    * The shot starts at the right and bottom point of the area opposite turnSide, so a turnSide of
    * SIDE_RIGHT launches from the left area. Any other turnSide value leaves the aim unchanged.
    */
   private final void syncAim() {
      if(this.turnSide == SIDE_RIGHT) {
         aimX = this.leftCannon.getRightX();
         aimY = this.leftCannon.getBottomY();
      }

      if(this.turnSide == SIDE_LEFT) {
         aimX = this.rightCannon.getRightX();
         aimY = this.rightCannon.getBottomY();
      }

   }

   /**
    * launchSpeed is 40 plus power, so power 25 gives 65; updateShot then advances one step per
    * painted frame.
    */
   public final void fire(int power, int shotType) {
      this.simStep = 0;
      this.shooting = true;
      this.projectileActive = true;
      this.launchSpeed = 40 + power;
      this.shotType = shotType;
      this.syncAim();
   }

   /**
    * Runs the whole flight at once without drawing, until it meets the end conditions updateShot
    * uses. After each step it calls suspend on the area matching turnSide. It does not set
    * shooting, and it clears shotFinished at the end so the next shot starts fresh.
    */
   public final void simulateShot(int power, int shotType) {
      this.launchSpeed = 40 + power;
      this.shotType = shotType;
      this.syncAim();
      if(this.turnEnded) {
         if(this.turnSide == SIDE_LEFT) {
            this.projectileAnim.setActionWithListener("ACTION_DEFAULT", null, null);
         } else {
            this.projectileAnim.setActionWithListener("ACTION_FLY_LEFT", null, null);
         }

         this.turnEnded = false;
      }

      this.simStep = 0;

      while(!shotFinished && aimY <= 256 && aimX >= -this.projectileWidth && aimX <= this.groundLength) {
         this.stepProjectile();
         if(this.turnSide == SIDE_RIGHT) {
            this.rightCannon.suspend();
         }

         if(this.turnSide == SIDE_LEFT) {
            this.leftCannon.suspend();
         }
      }

      shotFinished = false;
   }

   // advances the projectile one step along its path; results are fixed point, divided by scale
   private final void stepProjectile() {
      this.shotPower = this.launchSpeed;
      this.windScale = 200;
      this.gravityScale = 98100;
      // Shot type 1 doubles the wind factor from 200 to 400 and uses the lower gravity 88290
      // instead of 98100.
      if(this.shotType == 1) {
         this.windScale += 200;
         this.gravityScale = 88290;
      }

      this.stepSquared = this.simStep * this.simStep;
      this.forceTerm = CatapultCanvas.scale(this.shotPower) * this.simStep;
      this.scale = 100000;
      this.cosTerm = this.launchCos;
      // Negated when turnSide is SIDE_LEFT, so a shot from the right area travels toward
      // decreasing x.
      if(this.turnSide == SIDE_LEFT) {
         this.cosTerm *= -1;
      }

      // deltaX = (wind term * t * t + forceTerm * cosTerm) / 100000; only the second product is
      // widened to long. With wind 0 and forceTerm 1000, deltaX = 1000 * 7071 / 100000 = 70.
      this.deltaX = (int)((CatapultCanvas.scale(this.wind * this.windScale) * this.stepSquared + (long)this.forceTerm * this.cosTerm) / this.scale);
      // The gravity term, divided by 12, grows with t * t, while the launch term grows with t.
      // Screen y grows downward, so the subtracted launch term lifts the projectile until gravity
      // wins.
      this.deltaY = (int)((CatapultCanvas.scale(this.gravityScale) / 6 / 2 * this.stepSquared - (long)this.forceTerm * this.launchSin) / this.scale);
      if(this.turnSide == SIDE_RIGHT) {
         aimX = this.leftCannon.getRightX() + this.deltaX;
         aimY = this.leftCannon.getBottomY() + this.deltaY;
      }

      if(this.turnSide == SIDE_LEFT) {
         aimX = this.rightCannon.getRightX() + this.deltaX;
         aimY = this.rightCannon.getBottomY() + this.deltaY;
      }

      ++this.simStep;
   }

   /**
    * A cloudCount of 0 makes the division throw ArithmeticException. The same jitter is added to
    * every gap, so clouds stay evenly spaced from a random start. For example, ground 720, 4
    * clouds and jitter 20 give x = 20, 220, 420, 620.
    */
   private final void initClouds() {
      int spacing = this.groundLength / this.cloudCount;
      int jitter = CatapultCanvas.randomInt(this.screenWidth - this.cloudRects[0][2] - spacing);

      for(int i = 0; i < this.clouds.length; ++i) {
         if(i == 0) {
            this.clouds[i][0] = jitter;
         } else {
            this.clouds[i][0] = this.clouds[i - 1][0] + spacing + jitter;
         }

         this.clouds[i][1] = this.cloudHeights[CatapultCanvas.randomInt(2)];
         this.clouds[i][2] = CatapultCanvas.randomInt(3);
      }

   }

   /**
    * The count accessors map own and other onto the left or right area according to side.
    */
   public final byte getOtherFireCount() {
      return this.side == SIDE_LEFT?this.rightCannon.getActiveCount():this.leftCannon.getActiveCount();
   }

   public final byte getOwnFireCount() {
      return this.side == SIDE_LEFT?this.leftCannon.getActiveCount():this.rightCannon.getActiveCount();
   }

   public final byte getOtherDestroyedCount() {
      return this.side == SIDE_LEFT?this.rightCannon.getDestroyedCount():this.leftCannon.getDestroyedCount();
   }

   public final byte getOwnDestroyedCount() {
      return this.side == SIDE_LEFT?this.leftCannon.getDestroyedCount():this.rightCannon.getDestroyedCount();
   }

   /**
    * Cooldowns are updated only on the area that ownSide selects, but both budgets are always
    * reported with this player's own area first.
    */
   public final void switchTurn(boolean ownSide) {
      if(ownSide) {
         if(this.side == SIDE_LEFT) {
            this.leftCannon.updateCooldowns();
            this.match.setBudgets(this.leftCannon.budget, this.rightCannon.budget);
         } else {
            this.rightCannon.updateCooldowns();
            this.match.setBudgets(this.rightCannon.budget, this.leftCannon.budget);
         }
      } else if(this.side == SIDE_LEFT) {
         this.rightCannon.updateCooldowns();
         this.match.setBudgets(this.leftCannon.budget, this.rightCannon.budget);
      } else {
         this.leftCannon.updateCooldowns();
         this.match.setBudgets(this.rightCannon.budget, this.leftCannon.budget);
      }

   }

   /**
    * Both extinguish and repair pick the area the same way as the accessors and return whatever
    * that area reports.
    */
   public final boolean extinguish(boolean ownSide) {
      if(ownSide) {
         return this.side == SIDE_LEFT?this.leftCannon.popActive():this.rightCannon.popActive();
      } else {
         return this.side == SIDE_LEFT?this.rightCannon.popActive():this.leftCannon.popActive();
      }
   }

   public final byte repair(boolean ownSide) {
      if(ownSide) {
         return this.side == SIDE_LEFT?this.leftCannon.restoreComponent():this.rightCannon.restoreComponent();
      } else {
         return this.side == SIDE_LEFT?this.rightCannon.restoreComponent():this.leftCannon.restoreComponent();
      }
   }
}
