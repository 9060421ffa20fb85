/*
 * Runs one player's tower in an archery duel: eleven area animations, a row of trees, two
 * explosions, a falling-tower animation and a shared fire overlay, all placed relative to a base
 * point that reset computes. When paint runs animated, updateComponents tests the aim point
 * against each area's offset rectangle and the trees, and handleHit applies damage, the collapse
 * rules between linked areas and the budget cost. Damaged areas go on destroyedStack so
 * restoreComponent can undo them one at a time, and burning ones also go on activeStack, whose
 * size updateCooldowns drains from budget. The aim point, shot type and shotFinished flag are
 * statics shared with ArcherDuel and BaseCanvas, and nothing here sets inputEnabled to true, so
 * hits only register after outside code does.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TowerAreaManager {

	/**
	 * Receives hit records, area codes and keep-fall notices, and supplies the current hit area
	 * and the tree limits; release sets it to null.
	 */
	private EventSink match;
	private Image backgroundImage;
	/**
	 * Per-letter offsets from the area paint origin: index 0 is x and index 1 is y, the only two
	 * entries read.
	 */
	private byte[] areaAOffsets;
	private byte[] areaBOffsets;
	private byte[] areaCOffsets;
	private byte[] areaDOffsets;
	private byte[] areaEOffsets;
	private byte[] areaFOffsets;
	private byte[] areaGOffsets;
	private byte[] areaHOffsets;
	private byte[] areaIOffsets;
	private byte[] areaJOffsets;
	private byte[] areaKOffsets;
	/**
	 * Maps each area animation to its offset pair; its keys are the set of areas that get drawn,
	 * reset and hit-tested. Hashtable enumeration order is unspecified, so which of two
	 * overlapping areas is hit first is not fixed.
	 */
	private Hashtable areaOffsets;
	private Animation[] treeComponents;
	/**
	 * Areas waiting to be restored, the top one first.
	 */
	private Stack destroyedStack;
	/**
	 * Areas now burning; restoreComponent refuses while the top destroyed area is still in here.
	 */
	private Stack activeStack;
	private byte[][] areaSprites;
	private int[] fireLayout;
	private int[] fireLayoutB;
	private byte[] treeSprite;
	/**
	 * Index 0 is the length of the fall in frames and also its drop in pixels; indexes 1 and 2 are
	 * the falling tower's x and y offsets.
	 */
	private int[] towerLayout;
	/**
	 * Starts at 22 and goes back to 22 on reset; each damaged area costs 2, each restore gives 2
	 * back, burning areas drain one each per updateCooldowns, and a fallen keep sets it to 0.
	 */
	public byte budget = 22;
	/**
	 * Frames left in the falling-tower animation; 0 means idle and 1 starts the explosion.
	 */
	private int explosionTimer = 0;
	private boolean explosionShown = false;
	/**
	 * Gate for every hit test; handleHit and a tree hit clear it, so one shot registers at most
	 * once.
	 */
	public boolean inputEnabled = false;
	/**
	 * Set when D, H or, on the left side, C is destroyed; cleared by reset and by restoreComponent
	 * once none of H, C or D is still on destroyedStack.
	 */
	public boolean needsRedraw = false;

	private Animation areaA;
	private Animation areaB;
	private Animation areaC;
	private Animation areaD;
	private Animation areaE;
	private Animation areaF;
	private Animation areaG;
	private Animation areaH;
	private Animation areaI;
	private Animation areaJ;
	private Animation areaK;
	private Animation towerH;
	private int projectileHeight;
	/**
	 * True only inside suspend, where handleHit reports an area code instead of doing damage.
	 */
	private boolean suspended = false;
	private Animation towerA;
	private Animation explosion1;
	private Animation explosion2;
	private Animation fire;
	/**
	 * The last area taken off a stack by restoreComponent or popActive.
	 */
	private Animation currentComponent;
	private SpriteSheet areaRenderer;
	private SpriteSheet explosion1Renderer;
	private SpriteSheet fireRenderer;
	private SpriteSheet towerRenderer;
	private SpriteSheet explosion2Renderer;
	private SpriteSheet treeRenderer;

	/**
	 * SIDE_LEFT or SIDE_RIGHT; it picks the sprite mapping, the base x and which edge of the
	 * projectile the horizontal gates use.
	 */
	private byte side;
	private int originX;
	private int originY;
	private int[][] treePositions;
	private int projectileWidth;
	/**
	 * Ticks left before a burning tree's fire overlay is removed; 0 means not burning.
	 */
	private byte[] treeCooldowns;
	/**
	 * Aim point plus projectile size, the projectile's far corner; updateComponents refreshes it,
	 * and fireComponent and updateTrees read it.
	 */
	private int targetX;
	/**
	 * Top-left of the tower's drawing area, computed by reset; areas sit at baseX + 101, baseY +
	 * 30, and trees sit at baseX, baseY.
	 */
	private int baseX;
	private int baseY;
	private int targetY;
	/**
	 * Set to baseX + 101, the x at which areas begin.
	 */
	private int limitX;

	/**
	 * Keeps the arrays as given: fireLayouts needs at least two rows, and areaOffsets needs
	 * eleven, in letter order A to K.
	 */
	public TowerAreaManager(EventSink match, byte side, SpriteSheet areaRenderer, SpriteSheet explosion1Renderer, SpriteSheet explosion2Renderer,
			SpriteSheet towerRenderer, SpriteSheet fireRenderer, SpriteSheet treeRenderer, int projectileWidth, int projectileHeight, byte[][] areaSprites,
			byte[][] areaOffsets, int[][] fireLayouts, int[] towerLayout, Image backgroundImage, int[][] treePositions, byte[] treeSprite) {
		this.match = match;
		this.areaSprites = areaSprites;
		this.towerLayout = towerLayout;
		this.backgroundImage = backgroundImage;
		this.fireLayout = fireLayouts[0];
		this.fireLayoutB = fireLayouts[1];
		this.projectileWidth = projectileWidth;
		this.projectileHeight = projectileHeight;
		this.side = side;
		this.areaRenderer = areaRenderer;
		this.explosion1Renderer = explosion1Renderer;
		this.towerRenderer = towerRenderer;
		this.fireRenderer = fireRenderer;
		this.explosion2Renderer = explosion2Renderer;
		this.treeRenderer = treeRenderer;
		this.treePositions = treePositions;
		this.treeSprite = treeSprite;
		this.areaAOffsets = areaOffsets[0];
		this.areaBOffsets = areaOffsets[1];
		this.areaCOffsets = areaOffsets[2];
		this.areaDOffsets = areaOffsets[3];
		this.areaEOffsets = areaOffsets[4];
		this.areaFOffsets = areaOffsets[5];
		this.areaGOffsets = areaOffsets[6];
		this.areaHOffsets = areaOffsets[7];
		this.areaIOffsets = areaOffsets[8];
		this.areaJOffsets = areaOffsets[9];
		this.areaKOffsets = areaOffsets[10];

		initComponents();
	}

	/**
	 * Builds every animation once; reset later only restores their state.
	 */
	private final void initComponents() {

		areaOffsets = new Hashtable();

		// The tree arrays are sized once, here. paintTrees and updateTrees index treeComponents by
		// treePositions.length, so any array later passed to reset must have no more rows than
		// this one.
		treeCooldowns = new byte[treePositions.length];
		treeComponents = new Animation[treePositions.length];
		for (int i = 0; i < treePositions.length; i++) {
			treeCooldowns[i] = 0;
			treeComponents[i] = new Animation("GAME_TREE", treeRenderer);
			treeComponents[i].frameDelay = 2;
			treeComponents[i].offsets = this.treeSprite;
		}

		areaA = new Animation("GAME_COMPONENTTYPE_AREA_A", areaRenderer);
		areaD = new Animation("GAME_COMPONENTTYPE_AREA_D", areaRenderer);
		areaI = new Animation("GAME_COMPONENTTYPE_AREA_I", areaRenderer);

		areaA.offsets = areaSprites[5];
		areaD.offsets = areaSprites[4];
		areaI.offsets = areaSprites[6];

		// Right side: each field holds its own letter's graphic.
		if (side == ArcherDuel.SIDE_RIGHT) {
			areaB = new Animation("GAME_COMPONENTTYPE_AREA_B", areaRenderer);
			areaB.offsets = areaSprites[0];
			areaC = new Animation("GAME_COMPONENTTYPE_AREA_C", areaRenderer);
			areaC.offsets = areaSprites[2];
			areaG = new Animation("GAME_COMPONENTTYPE_AREA_G", areaRenderer);
			areaG.offsets = areaSprites[1];
			areaH = new Animation("GAME_COMPONENTTYPE_AREA_H", areaRenderer);
			areaH.offsets = areaSprites[3];
			towerH = new Animation("GAME_COMPONENTTYPE_AREA_H_TOWER", areaRenderer);
			areaE = new Animation("GAME_COMPONENTTYPE_AREA_E", areaRenderer);
			areaE.offsets = areaSprites[7];
			areaF = new Animation("GAME_COMPONENTTYPE_AREA_F", areaRenderer);
			areaF.offsets = areaSprites[8];
			areaJ = new Animation("GAME_COMPONENTTYPE_AREA_J", areaRenderer);
			areaJ.offsets = areaSprites[9];
			areaK = new Animation("GAME_COMPONENTTYPE_AREA_K", areaRenderer);
			areaK.offsets = areaSprites[10];

			// Each field is keyed to its own letter's offset here.
			areaOffsets.put(areaA, this.areaAOffsets);
			areaOffsets.put(areaB, this.areaBOffsets);
			areaOffsets.put(areaC, this.areaCOffsets);
			areaOffsets.put(areaD, this.areaDOffsets);
			areaOffsets.put(areaE, this.areaEOffsets);
			areaOffsets.put(areaF, this.areaFOffsets);
			areaOffsets.put(areaG, this.areaGOffsets);
			areaOffsets.put(areaH, this.areaHOffsets);
			areaOffsets.put(areaI, this.areaIOffsets);
			areaOffsets.put(areaJ, this.areaJOffsets);
			areaOffsets.put(areaK, this.areaKOffsets);
		} else {
			// Mirrored tower: areas are swapped with their opposite counterparts
			areaB = new Animation("GAME_COMPONENTTYPE_AREA_F", areaRenderer);
			areaB.offsets = areaSprites[8];
			areaC = new Animation("GAME_COMPONENTTYPE_AREA_E", areaRenderer);
			areaC.offsets = areaSprites[7];
			areaG = new Animation("GAME_COMPONENTTYPE_AREA_K", areaRenderer);
			areaG.offsets = areaSprites[10];
			areaH = new Animation("GAME_COMPONENTTYPE_AREA_J", areaRenderer);
			// towerH gets no offsets and is not a key of areaOffsets, so only the explicit checks
			// in paintComponents draw it.
			towerH = new Animation("GAME_COMPONENTTYPE_AREA_H_TOWER", areaRenderer);
			areaH.offsets = areaSprites[9];
			areaE = new Animation("GAME_COMPONENTTYPE_AREA_C", areaRenderer);
			areaE.offsets = areaSprites[2];
			areaF = new Animation("GAME_COMPONENTTYPE_AREA_B", areaRenderer);
			areaF.offsets = areaSprites[0];
			areaJ = new Animation("GAME_COMPONENTTYPE_AREA_H", areaRenderer);
			areaJ.offsets = areaSprites[3];
			areaK = new Animation("GAME_COMPONENTTYPE_AREA_G", areaRenderer);
			areaK.offsets = areaSprites[1];

			// Each graphic stays at its own letter's offset; only the field holding it is swapped.
			// The collapse rules in handleHit are written against fields, so on this side they
			// act on the mirrored counterparts.
			areaOffsets.put(areaA, this.areaAOffsets);
			areaOffsets.put(areaF, this.areaBOffsets);
			areaOffsets.put(areaE, this.areaCOffsets);
			areaOffsets.put(areaD, this.areaDOffsets);
			areaOffsets.put(areaC, this.areaEOffsets);
			areaOffsets.put(areaB, this.areaFOffsets);
			areaOffsets.put(areaK, this.areaGOffsets);
			areaOffsets.put(areaJ, this.areaHOffsets);
			areaOffsets.put(areaI, this.areaIOffsets);
			areaOffsets.put(areaH, this.areaJOffsets);
			areaOffsets.put(areaG, this.areaKOffsets);
		}

		// Both explosions end in ACTION_NONE, which paintComponents watches to stop drawing
		// explosion1.
		explosion1 = new Animation("GAME_EXPLOSION1", explosion1Renderer);
		explosion1.nextAction = "ACTION_NONE";
		explosion2 = new Animation("GAME_EXPLOSION2", explosion2Renderer);
		explosion2.nextAction = "ACTION_NONE";
		explosion2.frameDelay = 1;

		towerA = new Animation("GAME_TOWERA", towerRenderer);
		towerA.frameDelay = 2;
		fire = new Animation("GAME_FIRE", fireRenderer);
		fire.frameDelay = 2;
		destroyedStack = new Stack();
		activeStack = new Stack();
	}

	/**
	 * Drops references to free memory; most methods dereference these fields and would throw
	 * NullPointerException after this.
	 */
	public final void release() {
		destroyedStack = null;
		activeStack = null;
		match = null;
		areaOffsets = null;
		treeComponents = null;
		areaB = null;
		areaG = null;
		areaC = null;
		areaH = null;
		areaA = null;
		areaD = null;
		areaI = null;
		areaE = null;
		areaF = null;
		areaJ = null;
		areaK = null;
		explosion1 = null;
		towerH = null;
		towerA = null;
		explosion2 = null;
		fire = null;
		currentComponent = null;
		areaRenderer = null;
		explosion1Renderer = null;
		explosion2Renderer = null;
		towerRenderer = null;
		fireRenderer = null;
		treeRenderer = null;
		backgroundImage = null;
	}

	/**
	 * Shot 0 only queues the area for restoring. Shot 1 also sets it burning, so it goes on both
	 * stacks. handleHit passes no other shot type.
	 */
	private final void triggerComponent(Animation component, int shotType) {
		match.recordHit(side, shotType);
		if (shotType == 0) {
			// Stone plays explosion2 over the area; fire plays explosion1 and leaves the fire
			// overlay on until popActive or a reset clears it.
			component.setAction("ACTION_DESTROYED", explosion2, 2, 1, null);
			destroyedStack.push(component);
		} else if (shotType == 1) {
			component.setAction("ACTION_DESTROYED", explosion1, 1, 0, null);
			component.overlay = fire;
			activeStack.push(component);
			destroyedStack.push(component);
		}
	}

	/* Handle a hit on a tower component */
	public final void handleHit(Animation component, int shotType) {
		// Input is cleared first, so even a hit that does no damage ends the shot; shotFinished
		// tells ArcherDuel the projectile is done.
		inputEnabled = false;
		ArcherDuel.shotFinished = true;

		// Explosions restart only for real hits; a suspended probe leaves them alone.
		if (!suspended) {
			explosion1.reset();
			explosion2.reset();
			explosion1.nextAction = "ACTION_NONE";
			explosion2.nextAction = "ACTION_NONE";

			BaseCanvas.debugMode = true;
		}
		// Like a tree, an area takes no damage from a shot other than stone (0) or fire (1).
		if (!suspended && shotType != 0 && shotType != 1) {
			return;
		}

		// Each branch follows the same pattern: when suspended, report the field's code (A=1
		// through K=11) and stop; otherwise only an area still in ACTION_DEFAULT takes damage, so
		// hitting a destroyed or collapsed area again changes nothing.
		if (component.equals(areaB)) {
			if (suspended) {
				match.notifyHitArea(2);
				return;
			}
			if (areaB.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaB, shotType);
				areaB.finished = false;

				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaG)) {
			if (suspended) {
				match.notifyHitArea(7);
				return;
			}
			if (areaG.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaG, shotType);
				areaG.finished = false;

				// When B burns and H is already down, the fire moves from B to G. G was already
				// pushed by triggerComponent on a fire shot, so removing it before the push leaves
				// one entry.
				if (areaB.hasOverlay() && areaH.action.equals("ACTION_DESTROYED")) {
					activeStack.removeElement(areaB);
					areaG.overlay = fire;
					activeStack.removeElement(areaG);
					activeStack.push(areaG);
				}
				// B collapses to ACTION_NONE once both G and H are destroyed; it is no longer
				// ACTION_DEFAULT, so it can't be hit again.
				if (areaB.action.equals("ACTION_DESTROYED") && areaH.action.equals("ACTION_DESTROYED")) {
					areaB.setActionWithListener("ACTION_NONE", null, null);
				}
				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaA)) {
			if (suspended) {
				match.notifyHitArea(1);
				return;
			}
			if (areaA.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaA, shotType);
				areaA.finished = false;

				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaC)) {
			if (suspended) {
				match.notifyHitArea(3);
				return;
			}
			if (areaC.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaC, shotType);
				if (side == ArcherDuel.SIDE_LEFT) {
					needsRedraw = true;
				}
				areaC.finished = false;

				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaD)) {
			if (suspended) {
				match.notifyHitArea(4);
				return;
			}
			if (areaD.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaD, shotType);
				needsRedraw = true;
				areaD.finished = false;

				// D holds up A. If A was not yet destroyed, it starts falling, costs 2 more, and
				// is inserted at D's index. Example: [B, D] becomes [B, A, D], so D is restored
				// first and then A.
				if (!areaA.action.equals("ACTION_NONE")) {
					if (!areaA.action.equals("ACTION_DESTROYED")) {
						explosionTimer = towerLayout[0]; // start the falling tower animation
						areaA.finished = false;
						destroyedStack.insertElementAt(areaA, destroyedStack.indexOf(areaD));

						budget -= 2;
					}

					// A's fire passes to D, which keeps one activeStack entry for the pair.
					if (areaA.hasOverlay()) {
						activeStack.removeElement(areaA);
						areaD.overlay = fire;
						activeStack.removeElement(areaD);
						activeStack.push(areaD);
					}

					areaA.setActionWithListener("ACTION_NONE", null, null);
				}
				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaH)) {
			if (suspended) {
				match.notifyHitArea(8);
				return;
			}
			if (areaH.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaH, shotType);
				needsRedraw = true;
				areaH.finished = false;

				// H holds up C the same way: C goes just below H in destroyedStack and costs 2
				// unless it was already destroyed.
				if (!areaC.action.equals("ACTION_DESTROYED")) {
					areaC.finished = false;
					destroyedStack.insertElementAt(areaC, destroyedStack.indexOf(areaH));

					budget -= 2;
				}

				if (areaC.hasOverlay()) {
					activeStack.removeElement(areaC);
					areaH.overlay = fire;
					activeStack.removeElement(areaH);
					activeStack.push(areaH);
				}

				areaC.setActionWithListener("ACTION_NONE", null, null);

				// Same B rule as the G branch, now with H as the newly destroyed support.
				if (areaB.hasOverlay() && areaG.action.equals("ACTION_DESTROYED")) {
					activeStack.removeElement(areaB);
					areaG.overlay = fire;
					activeStack.removeElement(areaG);
					activeStack.push(areaG);
				}
				if (areaB.action.equals("ACTION_DESTROYED") && areaG.action.equals("ACTION_DESTROYED")) {
					areaB.setActionWithListener("ACTION_NONE", null, null);
				}
				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaI)) {
			if (suspended) {
				match.notifyHitArea(9);
				return;
			}
			if (areaI.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaI, shotType);
				areaI.finished = false;

				// If A burns, its entry is removed, otherwise D's; either way the fire moves to I.
				if (areaA.hasOverlay() || areaD.hasOverlay()) {
					if (areaA.hasOverlay()) {
						activeStack.removeElement(areaA);
					} else {
						activeStack.removeElement(areaD);
					}
					areaI.overlay = fire;
					activeStack.removeElement(areaI);
					activeStack.push(areaI);
				}

				if (!areaD.action.equals("ACTION_NONE")) {
					areaD.setActionWithListener("ACTION_NONE", null, null);
				}

				if (!areaA.action.equals("ACTION_NONE")) {
					if (!areaA.action.equals("ACTION_DESTROYED")) {
						explosionTimer = towerLayout[0]; // start the falling tower animation

						budget -= 2;
					}

					areaA.setActionWithListener("ACTION_NONE", null, null);
				}

				// The keep has fallen: the budget goes to zero and the match is told for this
				// side.
				budget = 0;
				match.notifyKeepFell(side);
			} else {
				return;
			}
		} else if (component.equals(areaE)) {
			if (suspended) {
				match.notifyHitArea(5);
				return;
			}
			if (areaE.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaE, shotType);
				areaE.finished = false;

				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaF)) {
			if (suspended) {
				match.notifyHitArea(6);
				return;
			}
			if (areaF.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaF, shotType);
				areaF.finished = false;

				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaJ)) {
			if (suspended) {
				match.notifyHitArea(10);
				return;
			}
			if (areaJ.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaJ, shotType);
				areaJ.finished = false;

				// J holds up E, and F collapses once J and K are both destroyed, mirroring the H,
				// C, B and G rules.
				if (!areaE.action.equals("ACTION_DESTROYED")) {
					areaE.finished = false;
					destroyedStack.insertElementAt(areaE, destroyedStack.indexOf(areaJ));

					budget -= 2;
				}

				if (areaE.hasOverlay()) {
					activeStack.removeElement(areaE);
					areaJ.overlay = fire;
					activeStack.removeElement(areaJ);
					activeStack.push(areaJ);
				}

				areaE.setActionWithListener("ACTION_NONE", null, null);

				if (areaF.hasOverlay() && areaK.action.equals("ACTION_DESTROYED")) {
					activeStack.removeElement(areaF);
					areaK.overlay = fire;
					activeStack.removeElement(areaK);
					activeStack.push(areaK);
				}
				if (areaF.action.equals("ACTION_DESTROYED") && areaK.action.equals("ACTION_DESTROYED")) {
					areaF.setActionWithListener("ACTION_NONE", null, null);
				}

				budget -= 2;
			} else {
				return;
			}
		} else if (component.equals(areaK)) {
			if (suspended) {
				match.notifyHitArea(11);
				return;
			}
			if (areaK.action.equals("ACTION_DEFAULT")) {
				triggerComponent(areaK, shotType);
				areaK.finished = false;

				// Same F rule as the J branch, with K as the newly destroyed support.
				if (areaF.hasOverlay() && areaJ.action.equals("ACTION_DESTROYED")) {
					activeStack.removeElement(areaF);
					areaK.overlay = fire;
					activeStack.removeElement(areaK);
					activeStack.push(areaK);
				}
				if (areaF.action.equals("ACTION_DESTROYED") && areaJ.action.equals("ACTION_DESTROYED")) {
					areaF.setActionWithListener("ACTION_NONE", null, null);
				}

				budget -= 2;
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Number of areas still burning, the count updateCooldowns drains from budget.
	 */
	public final byte getActiveCount() {
		return (byte) activeStack.size();
	}

	public final byte getDestroyedCount() {
		return (byte) destroyedStack.size();
	}

	/**
	 * Returns -1 when nothing is left to restore, -2 when the top destroyed area is still burning,
	 * so popActive must put it out first, and 0 after one restore.
	 */
	public final byte restoreComponent() {
		if (destroyedStack.empty()) {
			return -1;
		} else if (activeStack.contains(destroyedStack.peek())) {
			return -2;
		}
		currentComponent = (Animation) destroyedStack.pop();
		// Restoring H marks C, stored just below it, as destroyed again, and B too if it had
		// collapsed. J does the same for E and F, and D for A, so collapsed areas show as
		// destroyed until their own turn.
		if (currentComponent.equals(areaH)) {
			areaC.setActionWithListener("ACTION_DESTROYED", null, null);
			if (areaB.action.equals("ACTION_NONE")) {
				areaB.setActionWithListener("ACTION_DESTROYED", null, null);
			}
		} else if (currentComponent.equals(areaJ)) {
			areaE.setActionWithListener("ACTION_DESTROYED", null, null);
			if (areaF.action.equals("ACTION_NONE")) {
				areaF.setActionWithListener("ACTION_DESTROYED", null, null);
			}
		} else if (currentComponent.equals(areaD)) {
			areaA.setActionWithListener("ACTION_DESTROYED", null, null);
		}

		// This runs after the pop, so the area just restored no longer counts.
		if (!destroyedStack.contains(areaH) && !destroyedStack.contains(areaC) && !destroyedStack.contains(areaD)) {
			needsRedraw = false;
		}
		resetComponent(currentComponent);

		budget += 2;
		return 0;
	}

	/**
	 * Puts out the most recently lit area and returns false if none is burning; the area stays
	 * destroyed and on destroyedStack.
	 */
	public final boolean popActive() {
		if (activeStack.empty()) {
			return false;
		}
		currentComponent = (Animation) activeStack.pop();
		currentComponent.overlay = null;

		return true;
	}

	/* Reset all components to default state and sprite mapping */
	public final void reset(int groundLength, int offsetX, int offsetY, int[][] treePositions) {
		// The new treePositions replace the old ones, but treeComponents keeps its size.
		this.originX = offsetX;
		this.originY = offsetY;
		this.treePositions = treePositions; // new tree positions
		explosionShown = false;
		inputEnabled = false;
		needsRedraw = false;
		suspended = false;

		// Worked example for the right side: groundLength 480, scrollWidth 240 and originX 0 give
		// baseX 240. The left side would give -66.
		baseX = this.originX - 66; // hard-coded base screen offset
		if (side == ArcherDuel.SIDE_RIGHT) {
			baseX = (groundLength - BaseCanvas.scrollWidth) + this.originX;
		}
		baseY = 6 + originY;

		// Budget, both stacks, every area and every tree go back to their starting state.
		budget = 22;

		destroyedStack.removeAllElements();
		activeStack.removeAllElements();

		Enumeration components = areaOffsets.keys();
		while (components.hasMoreElements()) {
			resetComponent((Animation) components.nextElement());
		}

		for (int i = 0; i < treeComponents.length; i++) {
			treeCooldowns[i] = 0;
			resetComponent(treeComponents[i]);
		}
	}

	/**
	 * finished = true makes the component eligible for hit tests again; handleHit sets it to false
	 * once the area is damaged.
	 */
	private final void resetComponent(Animation component) {
		component.reset();
		component.finished = true;
		component.overlay = null; // reset layers
	}

	/**
	 * Runs a hit test with damage disabled. A hit area only reports its code through
	 * notifyHitArea, and trees are skipped.
	 */
	public final void suspend() {
		// The flag is cleared right after the single call, so it never stays on; the probe still
		// does nothing while inputEnabled is false.
		suspended = true;
		updateComponents(-1);
		suspended = false;
	}

	/* Update tower components and handle destruction requests */
	private final void updateComponents(int message) {
		// With input off, neither hit tests nor targeted fire run.
		if (!inputEnabled) {
			return;
		}
		// Example: aimX 100 with projectileWidth 8 gives targetX 108.
		targetX = ArcherDuel.aimX + projectileWidth;
		targetY = ArcherDuel.aimY + projectileHeight;
		// 0x65 is 101, the same x offset paint uses for the areas.
		limitX = baseX + 0x65;

		// The message comes from match.getHitArea(): -1 is a full hit test, 0 tests only trees,
		// and 1 to 11 fire at the field with that code.
		if (message == -1) { // hit test against every area, then the trees
			// Cheap x gate. The right side tests once the projectile's far edge reaches limitX;
			// the left side tests while aimX <= limitX + 114. Example: baseX 0 gives 101 and 215.
			if ((side == ArcherDuel.SIDE_RIGHT && targetX >= limitX) || (side == ArcherDuel.SIDE_LEFT && ArcherDuel.aimX <= (limitX + 0x72))) {
				Animation component;
				byte[] sprite;
				Enumeration components = areaOffsets.keys();
				while (components.hasMoreElements()) {
					component = (Animation) components.nextElement();
					sprite = (byte[]) areaOffsets.get(component);
					// The lower bounds use the projectile's far corner and the upper bounds use the
					// raw aim point. Example: baseX 0, sprite[0] 10, width 20 means targetX > 111
					// and aimX < 131.
					if (inputEnabled && component.finished
							&& (targetX > (baseX + 101 + sprite[0]) 
							&& targetY > (baseY + 30 + sprite[1]) 
							&& ArcherDuel.aimX < (baseX + 101 + sprite[0] + component.getActionWidth()) 
							&& ArcherDuel.aimY < (baseY + 30 + sprite[1] + component.getActionHeight()))) {

						handleHit(component, BaseCanvas.shotType);
						// Only the first matching area is hit; handleHit has also cleared
						// inputEnabled, so later areas would fail anyway.
						break;
					}
				} /* enum */
			}
			// A suspended probe skips the trees.
			if (suspended) {
				return;
			}

			updateTrees();

			return;
		} else if (message == 0x00) { // update only trees
			updateTrees();
			return;
		} else if (message == 1) {
			fireComponent(areaA);
			return;
		} else if (message == 2) {
			fireComponent(areaB);
			return;
		} else if (message == 3) {
			fireComponent(areaC);
			return;
		} else if (message == 4) {
			fireComponent(areaD);
			return;
		} else if (message == 5) {
			fireComponent(areaE);
			return;
		} else if (message == 6) {
			fireComponent(areaF);
			return;
		} else if (message == 7) {
			fireComponent(areaG);
			return;
		} else if (message == 8) {
			fireComponent(areaH);
			return;
		} else if (message == 9) {
			fireComponent(areaI);
			return;
		} else if (message == 10) {
			fireComponent(areaJ);
			return;
		} else if (message == 11) {
			fireComponent(areaK);
			return;
		}
	}

	/**
	 * Finds the given area among the keys and hits it if the projectile has reached it along x
	 * only: on the right side, the far edge is past the area's left edge; on the left side, aimX
	 * is before its right edge. y is not checked, and an area that is not a key is never hit.
	 */
	private final void fireComponent(Animation component) {
		Animation area;
		byte[] sprite;

		Enumeration components = areaOffsets.keys();
		while (components.hasMoreElements()) {
			area = (Animation) components.nextElement();
			sprite = (byte[]) areaOffsets.get(area);
			if (area.equals(component) // same area
					&& ((side == ArcherDuel.SIDE_RIGHT && targetX > (baseX + 101 + sprite[0])) 
				|| (side == ArcherDuel.SIDE_LEFT && ArcherDuel.aimX < (baseX + 101 + sprite[0] + area.getActionWidth())))) {
				handleHit(area, BaseCanvas.shotType);
				break;
			}
		} /* enum */
	}

	private final void updateTrees() {
		// The horizontal gate uses limits the match supplies.
		if ((side == ArcherDuel.SIDE_RIGHT && targetX >= baseX + match.getRightTreeLimit()) 
				|| (side == ArcherDuel.SIDE_LEFT && ArcherDuel.aimX <= (baseX + match.getLeftTreeLimit()))) {
			for (int i = 0; i < treePositions.length; i++) {
				// The same box test as the areas, but measured from baseX and baseY without the
				// 101 and 30 offsets, matching where paintTrees draws.
				if (inputEnabled && treeComponents[i].finished && targetX > (baseX + treePositions[i][0]) && targetY > (baseY + treePositions[i][1])
						&& ArcherDuel.aimX < (baseX + treePositions[i][0] + treeComponents[i].getActionWidth()) // tree width from current action
						&& ArcherDuel.aimY < (baseY + treePositions[i][1] + treeComponents[i].getActionHeight())) {
					inputEnabled = false;
					ArcherDuel.shotFinished = true;

					// Stone: a burned tree plays hit-burned and then burned-destroyed, any other
					// tree plays hit and then destroyed; finished = false blocks further hits.
					if (BaseCanvas.shotType == 0) {
						if (treeComponents[i].action.equals("ACTION_BURNED")) {
							treeComponents[i].setActionWithListener("ACTION_HIT_BURNED", "ACTION_BURNED_DESTROYED", null);
						} else {
							treeComponents[i].setActionWithListener("ACTION_HIT", "ACTION_DESTROYED", null);
						}
						treeComponents[i].finished = false;
						break;
					}

					if (BaseCanvas.shotType == 1) {
						explosion1.reset();
						explosion1.nextAction = "ACTION_NONE";
						// Fire on an untouched tree sets it burning for 3 cooldown ticks and
						// leaves it hittable.
						if (treeComponents[i].action.equals("ACTION_DEFAULT")) {
							treeComponents[i].setAction("ACTION_BURNED", explosion1, 1, 0, null);
							treeComponents[i].overlay = fire;
							treeCooldowns[i] = 3;
							break;
						} else {// previously burned trees
							treeComponents[i].setAction("ACTION_HIT_BURNED", explosion1, 1, 0, "ACTION_BURNED_DESTROYED");
							treeComponents[i].overlay = null;
							treeCooldowns[i] = 0;
							treeComponents[i].finished = false;
							break;
						}
					}
					// Any other shot type uses up the shot and does nothing.
					break;
				}
			}
		}
	}

	/**
	 * Order per frame: hit test, area bodies, the towerH piece, the rect under I, overlays and
	 * children on top, falling tower, explosion, then one fire step.
	 */
	private final void paintComponents(Graphics g, int absX, int absY, boolean animated) {
		if (animated) {
			updateComponents(match.getHitArea());
		}
		Animation area;
		byte[] sprite;
		Enumeration areas;

		areas = areaOffsets.keys();
		while (areas.hasMoreElements()) {
			area = (Animation) areas.nextElement();
			sprite = (byte[]) areaOffsets.get(area);
			area.draw(g, absX + sprite[0], absY + sprite[1]);

		}

		// towerH is drawn at (8, 15) when the H-side support is destroyed but the B-side piece
		// still stands; on the left side the mirrored fields J and F hold those pieces.
		if ((side == ArcherDuel.SIDE_RIGHT && areaH.action.equals("ACTION_DESTROYED") && areaB.action.equals("ACTION_DEFAULT"))) {
			towerH.draw(g, absX + 8, absY + 15);
		}
		if ((side == ArcherDuel.SIDE_LEFT && areaJ.action.equals("ACTION_DESTROYED") && areaF.action.equals("ACTION_DEFAULT"))) {
			towerH.draw(g, absX + 8, absY + 15);
		}

		if (areaI.action.equals("ACTION_DESTROYED")) {
			if ((side == ArcherDuel.SIDE_LEFT && areaE.action.equals("ACTION_DEFAULT")) || (side == ArcherDuel.SIDE_RIGHT && areaC.action.equals("ACTION_DEFAULT"))) {
				areaRenderer.drawRect(g, absX + areaIOffsets[0] + 1, absY + areaIOffsets[1], fireLayout);
			} else if ((side == ArcherDuel.SIDE_LEFT && areaE.action.equals("ACTION_DESTROYED")) || (side == ArcherDuel.SIDE_RIGHT && areaC.action.equals("ACTION_DESTROYED"))) {
				areaRenderer.drawRect(g, absX + areaIOffsets[0] + 2, absY + areaIOffsets[1] + 5, fireLayoutB);
			}
		}

		areas = areaOffsets.keys();
		while (areas.hasMoreElements()) {
			area = (Animation) areas.nextElement();
			sprite = (byte[]) areaOffsets.get(area);
			area.drawOverlay(g, absX + sprite[0], absY + sprite[1]);
			area.drawChild(g, absX + sprite[0], absY + sprite[1]);

		}

		// Falling tower animation, followed by an explosion at its end
		if (explosionTimer > 1) {
			// The y offset is towerLayout[0] - explosionTimer, so the tower drops one pixel per
			// frame. Example: a length of 20 starts at offset 0 and reaches 18 at timer 2.
			towerA.draw(g, absX + towerLayout[1], absY + towerLayout[2] + (towerLayout[0] - explosionTimer));
			towerA.advance();
			explosionTimer--;
		} else if (explosionTimer == 1) {
			explosionTimer = 0;
			explosionShown = true;

			towerA.reset();
			explosion1.setActionWithListener("ACTION_DEFAULT", "ACTION_NONE", null);
		}

		// explosion1 keeps drawing until its action reaches ACTION_NONE.
		if (explosionShown) {
			if (!explosion1.action.equals("ACTION_NONE")) {
				explosion1.draw(g, absX + towerLayout[1], absY + towerLayout[2] + towerLayout[0]);
				explosion1.advance();
			} else {
				explosionShown = false;
			}
		}

		// Advanced once per frame, however many areas share this overlay.
		fire.advance(); // Advance overlying animation
	}

	/**
	 * Each tree advances one frame per paint, then draws its body, overlay and child at its
	 * base-relative position.
	 */
	private final void paintTrees(Graphics g, int absX, int absY, boolean animated) {
		for (int i = 0; i < treePositions.length; i++) {
			treeComponents[i].advance();
			treeComponents[i].draw(g, absX + treePositions[i][0], absY + treePositions[i][1]);
			treeComponents[i].drawOverlay(g, absX + treePositions[i][0], absY + treePositions[i][1]);
			treeComponents[i].drawChild(g, absX + treePositions[i][0], absY + treePositions[i][1]);
		}

	}

	public final void updateCooldowns() {
		// Burning components reduce the budget
		if (budget - activeStack.size() < 0) {
			budget = 0;
		} else {
			budget -= activeStack.size();
		}

		// Count down burning trees and remove their fire when done
		for (byte i = 0; i < treeCooldowns.length; i++) {
			if (treeCooldowns[i] > 0) {
				treeCooldowns[i]--;
				if (treeCooldowns[i] == 0) {
					// Only the fire is removed; the tree keeps its ACTION_BURNED state.
					treeComponents[i].overlay = null;
				}
			}
		}
	}

	/**
	 * 0x88 is 136, measured from baseX.
	 */
	public final int getRightX() {
		return baseX + 0x88;
	}

	/**
	 * 0x46 is 70, measured from baseY.
	 */
	public final int getBottomY() {
		return baseY + 0x46;
	}

	/**
	 * The background goes onto BaseCanvas.screen, not g; areas are drawn from baseX + 101 and
	 * baseY + 30, the same origin the hit tests use.
	 */
	public final void paint(Graphics g, int runningAbsX, boolean animated) {
		BaseCanvas.screen.drawImage(backgroundImage, baseX + runningAbsX, baseY + 88, Graphics.LEFT | Graphics.TOP);
		paintComponents(g, baseX + 101 + runningAbsX, baseY + 30, animated);
		paintTrees(g, baseX + runningAbsX, baseY, animated);
	}

}
