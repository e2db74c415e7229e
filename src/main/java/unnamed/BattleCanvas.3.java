package unnamed;

import current.RPGMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Phases are 0 setup, 1 command input, 2 round start, 3 victory and 4 defeat. actionState then
 * steps through a single turn.
 */
public final class BattleCanvas extends Canvas implements GameContext, Runnable {				//★戦闘画面処理

	public static BattleCanvas instance;

	public boolean ready;

	public int[] candidateIds;

	public int[] buffer;

	public int[] conditionIds;

	public int frameCounter = 0;

	public byte mode;														//戦闘モード

	public byte menuState;

	public byte actionState;												//行動実行処理制御状態

	public Vector enemies;
	public Vector bullets;
	public Vector effects;

	public boolean hasTeamBonus;
	public boolean dirty2;													//再描画フラグ
	public byte actionPhase;

	public int allyCount;													//味方の人数
	public int enemyCount;													//敵の人数
	public int chosenId;

	public Vector effects2;

	public BattleRules actionResolver;
	public Actor[] actorArray;												//味方キャラ
	public Actor[] enemies2;												//敵キャラ
	public Actor activeUnit;												//行動中のキャラ
	public HudRenderer inventory;

	public Sprite backgroundSprite;
	public Sprite bulletSprite;
	public Sprite cursor;
	public Sprite cursorSprite;
	public Sprite sprite;
	public Sprite bannerSprite;
	public Sprite bossSprite;
	public Sprite frameIcon;
	public Sprite highlightSprite;
	public Sprite arrowSprite;
	public Sprite logoSprite;
	public Sprite hpBarSprite;
	public Sprite battleBarSprite;
	public Sprite iconSprite;
	public Sprite menuBackground;
	public Sprite fontSprite;
	public Sprite itemIconSprite;
	public Sprite flameSprite;
	public Sprite dropSprite;
	public Sprite gemSprite;
	public Sprite effectSprite;
	public Sprite effectOverlaySprite;
	public Sprite[] skillIcons;

	public int actionCount;
	public int gaugeFrame;
	public int actorIndex;
	public int actionType;
	public int actorSide;													//0: 味方 1: 敵
	public String statusText;												//表示するメッセージ
	public boolean autoBattle;												//全自動戦闘フラグ
	public boolean allSlotsReady;
	public boolean battleWon;
	public boolean muted;
	public long startTime;
	public long currentTime;
	public byte inputMode;
	public int[] backgroundPixels;
	public int bufferWidth = 73;
	public int ammo = 16;
	public int[] actionGrid;
	public int gaugeWidth = 176;
	public int gaugeHeight = 18;
	public int columns = 6;
	public int columnCount = 3;
	public ListItem heldReward;												//使用アイテム
	public ItemData itemData;
	public int actionIndex;
	public int actionCount2;
	public int[][] actionQueue;												//行動順（陣営, キャラ番号）
	public int animTick;
	public boolean hasEffectPending;
	public boolean[] effectFlags;
	public boolean[] flashing;
	public boolean[] keysDown;
	public boolean[] deadFlags;
	public int[][] damageRows;
	public int[][] damageDigits;
	public boolean forcedHit;
	public boolean bossDefeated;
	public int checkpointIndex;
	public int[][] effectSprites;
	public int actionSeed;
	public int messageLine;
	public Vector messages;
	public int animFrame2;
	public int dropPending;
	public int effectNo;
	public boolean controlsInverted;
	public boolean inBattle = true;
	public GameCanvas gameCanvas;											//GameCanvas
	public Graphics graphics;												//Graphics
	public int fpsCounter = 0;												//読み込み段階
	public int currentFps;
	public int[] frameBuffer;
	public int frameWidth = 176;
	public int frameHeight = 220;
	public int offsetX = 0;
	public int exitTimer = 0;
	public int fontScale;
	public int charsPerLine;
	public int charSpacing;
	public String bgmPath;													//戦闘画面のBGMパス
	public int[] effectParams = new int[9];
	private int stepCount;

	public BattleCanvas(GameCanvas gameCanvas, Graphics graphics, int[] candidateIds) {       // コンストラクタ①
		this.gameCanvas = gameCanvas;
		this.graphics = graphics;
		this.graphics.setClip(Screen.originX, Screen.originY, 176, 200);
		this.candidateIds = candidateIds;
		BattleCanvas.instance = this;
		this.currentFps = 2;
		// The unsigned shift keeps the value non-negative, so the remainder is always a valid
		// index.
		this.chosenId = candidateIds[(GameContext.random.nextInt() >>> 16) % candidateIds.length];
		this.initLayout();
	}

	public BattleCanvas(GameCanvas gameCanvas, Graphics graphics, int[] candidateIds, int[] buffer, int[] conditionIds) {       // コンストラクタ②
		this.gameCanvas = gameCanvas;
		this.graphics = graphics;
		this.graphics.setClip(Screen.originX, Screen.originY, 176, 200);
		this.candidateIds = candidateIds;
		this.buffer = buffer;                       // 出現の重み
		this.conditionIds = conditionIds;
		BattleCanvas.instance = this;
		this.currentFps = 2;
		this.chosenId = this.pickMonsterId();
		this.initLayout();
	}

	private void initLayout() {
		this.charSpacing = this.graphics.getFont().stringWidth(Labels.sampleText());
		this.graphics.getFont().getHeight();
		this.fontScale = this.computeFontScale();
		this.columns = this.fontScale == 1 ? 2 : 4;
		this.columnCount = this.fontScale == 1 ? 2 : 3;
	}

	//1行に並ぶ文字数を求め、表示形式を決める
	private int computeFontScale() {
		// This stops at the first count whose width exceeds 166 pixels, and the decrement keeps
		// the largest count that fits. With a spacing of 12, the loop stops at 14 (168), leaving
		// 13. charSpacing must be positive or the loop never ends.
		for(this.charsPerLine = 0; this.charsPerLine * this.charSpacing <= 166; ++this.charsPerLine) { }

		--this.charsPerLine;
		// The compact layout (2) is used when four characters fit in 73 pixels, which means a
		// spacing of 18 or less.
		return this.charSpacing * 4 <= 73 ? 2 : 1;
	}
	
	//条件を満たす候補から重みに従って抽選する
	private int pickMonsterId() {
		if(this.candidateIds.length == 1)
			return this.candidateIds[0];
		
		int totalWeight = 0;
		
		// Only entries whose condition is -1 or whose switch is on add weight. buffer and
		// conditionIds are indexed in step with candidateIds.
		for(int i = 0; i < this.buffer.length; i++)
			if(this.conditionIds[i] == -1 || Overlay.instance.progress.switches[this.conditionIds[i]])
				totalWeight += this.buffer[i];
		
		// If no entry is eligible, or all eligible weights are 0, the first candidate is used.
		if(totalWeight == 0)
			return this.candidateIds[0];
		
		// nextInt() >>> 16 is always in 0..65535, so r lands in 0..totalWeight-1. For example,
		// weights 3,0,5 with every condition met give a total of 8. r 0..2 picks the first
		// candidate, r 3..7 picks the third, and a zero weight is never picked.
		int r = ((GameContext.random.nextInt() >>> 16) % totalWeight);
		
		int sumWeight = 0, nextSumWeight = 0;
		
		for(int i = 0; i < this.buffer.length; i++)
			if(this.conditionIds[i] == -1 || Overlay.instance.progress.switches[this.conditionIds[i]]) {
				nextSumWeight += this.buffer[i];
				if(sumWeight <= r && r < nextSumWeight)
					return this.candidateIds[i];
				else
					sumWeight = nextSumWeight;
			}
		return this.candidateIds[0];
	}

	//戦闘画面の読み込みを段階ごとに行う
	private void runStage() {
		// Each call performs one loading step, so loading is spread across frames. Steps 0 to 2
		// must set allyCount and enemyCount before step 3 sizes the arrays.
		switch(this.fpsCounter) {
			case 0:
				this.loadMonsterTeam();
				this.fpsCounter++;
				break;

			case 1:
				this.initTeamState();
				this.fpsCounter++;
				break;

			case 2:
				this.loadPartyUnits();
				this.fpsCounter++;
				break;

			case 3:
				this.actionCount2 = this.allyCount + this.enemyCount;
				this.actionQueue = new int[this.actionCount2][3];
				// These arrays are sized to the larger side so that a unit number from either side
				// can index them.
				this.effectFlags = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.flashing = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.keysDown = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.deadFlags = new boolean[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount];
				this.damageRows = new int[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount][5];
				this.damageDigits = new int[this.allyCount >= this.enemyCount ? this.allyCount : this.enemyCount][8];
				this.effectSprites = new int[this.enemyCount][];
				this.actionSeed = 0;
				this.animFrame2 = 15;
				this.dropPending = 0;
				this.setPhase((byte)0);
				this.fpsCounter++;
				break;

			case 4:
				this.backgroundSprite = this.loadSprite(this.backgroundSprite, "system/", "battle_menu.png", 0, 0);
				this.bulletSprite = this.loadSprite(this.bulletSprite, "system/", "battle_menu_select.png", 23, 12);
				this.cursor = this.loadSprite(this.cursor, "system/", "battle_cursor.png", 15, 14);
				this.sprite = this.loadSprite(this.sprite, "system/", "bar_red.png", 1, 3);
				this.cursorSprite = this.loadSprite(this.cursorSprite, "system/", "bar_blue.png", 1, 3);
				this.fpsCounter++;
				break;

			case 5:
				this.bannerSprite = this.loadSprite(this.bannerSprite, "system/", "number_s_red.png", 7, 7);
				this.bossSprite = this.loadSprite(this.bossSprite, "system/", "number_s_white.png", 7, 7);
				this.arrowSprite = this.loadSprite(this.arrowSprite, "system/", "number_m_green.png", 7, 10);
				this.frameIcon = this.loadSprite(this.frameIcon, "system/", "number_m_white.png", 7, 10);
				this.highlightSprite = this.loadSprite(this.highlightSprite, "system/", "number_l_white.png", 9, 13);
				this.fpsCounter++;
				break;

			case 6:
				this.logoSprite = this.loadSprite(this.logoSprite, "system/", "battle_miss.png", 0, 0);
				this.hpBarSprite = this.loadSprite(this.hpBarSprite, "system/", "battle_immune.png", 0, 0);
				this.battleBarSprite = this.loadSprite(this.battleBarSprite, "system/", "battle_bar.png", 0, 0);
				this.iconSprite = this.loadSprite(this.iconSprite, "system/", "battle_state_bg.png", 0, 0);
				this.fpsCounter++;
				break;

			case 7:
				this.menuBackground = this.loadSprite(this.menuBackground, "system/", "battle_msg_bg.png", 0, 0);
				this.fontSprite = this.loadSprite(this.fontSprite, "system/", "battle_mp_bg.png", 0, 0);
				this.dropSprite = this.loadSprite(this.dropSprite, "system/", "battle_state_icon.png", 15, 20);
				this.fpsCounter++;
				break;

			case 8:
				this.itemIconSprite = this.loadSprite(this.itemIconSprite, "system/", "item_icon.png", 13, 13);
				this.flameSprite = this.loadSprite(this.flameSprite, "system/", "skill_icon.png", 13, 13);
				this.gemSprite = this.loadSprite(this.gemSprite, "system/", "info_updown.png", 15, 12);
				this.backgroundPixels = this.filledArray(this.bufferWidth, this.ammo, -2007556337);
				this.fpsCounter++;
				break;

			case 9:
				this.enemies = new Vector();
				this.bullets = new Vector();
				this.effects = new Vector();
				this.actionResolver = new BattleRules();
				this.inventory = RPGMIDlet.instance.inventory;
				this.fpsCounter++;
				break;

			// The last step does not advance fpsCounter. Instead, it hands control to phase 2.
			case 10:
				this.playMusic("/sound/", this.bgmPath, -1);
				this.setPhase((byte)2);
		}
	}

	private void setPhase(byte nextPhase) {
		this.mode = nextPhase;
		switch(nextPhase) {
			case 0:
				this.inputMode = 0;
				this.arrangeUnits((byte)2);
				this.arrangeUnits((byte)0);
				this.dirty2 = true;
				this.actionPhase = 0;
				break;

			case 1:
				this.gaugeFrame = 0;
				this.menuState = 0;

				for(int i = 0; i < this.allyCount; ++i)
					this.actorArray[i].canAct = !Effect.hasState(this.actorArray[i].states, 1);

				for(int i = 0; i < this.enemyCount; ++i)
					this.enemies2[i].canAct = !Effect.hasState(this.enemies2[i].states, 1);

				this.actorIndex = 0;

				//最初に行動を選べる味方を探す
				while(!isActive(this.actorArray[this.actorIndex]) || isDisabled(this.actorArray[this.actorIndex])) {
					if(this.actorIndex == this.allyCount - 1) {
						this.setPhase((byte)2);
						break;
					}

					++this.actorIndex;
				}

				this.updateLabel();
				this.dirty2 = true;
				this.actionPhase = 0;
				break;

			case 2:
				System.out.println("\u25cf\u56de\u5408\u958b\u59cb");

				for(int i = 0; i < this.allyCount; ++i) {
					this.actorArray[i].canAct = !Effect.hasState(this.actorArray[i].states, 1);
					// An ally whose last command was an item and whose pose is not 2 gets one of
					// that item added back to the inventory.
					if(this.actorArray[i].pose != 2 && this.actorArray[i].actionKind == 2) {
						ListItem item = RPGMIDlet.instance.inventory.getItem(this.actorArray[i].actionId);
						this.inventory.addItem(item.id, 1);
					}
				}

				for(int i = 0; i < this.enemyCount; ++i)
					this.enemies2[i].canAct = !Effect.hasState(this.enemies2[i].states, 1);

				this.actionIndex = 0;

				int enemyIndex = 0;
				try {
					// Enemies choose their actions before the turn order is arranged.
					for(; enemyIndex < this.enemyCount; ++enemyIndex)
						this.chooseAction(this.enemies2, enemyIndex, this.actorArray);

					// roll is in 1..100. Values below 50 (49 of them) use order 2 and the rest use
					// order 3. Values below 10 (9 of them) also use arrangement 1 instead of 0.
					int roll = (GameContext.random.nextInt() >>> 16) % 100 + 1;
					byte order;
					if(roll < 50) {
						order = 2;
					} else {
						order = 3;
					}

					this.arrangeUnits(order);
					this.arrangeUnits((byte)(roll < 10 ? 1 : 0));
					// The overlay pixels are built once and reused in later rounds.
					if(this.actionGrid == null) {
						this.actionGrid = this.filledArray(this.gaugeWidth, this.gaugeHeight, 1426063360);
					}
				} catch (Exception e) {
					System.err.println("init fight action err!");
					e.printStackTrace();
				}

				this.actionState = 4;
				//逃走の結果表示
				if(this.muted) {
					this.startTime = currentTime();
					this.actionState = 5;
					if(this.allSlotsReady) {
						this.statusText = Labels.escapeSuccess();
					} else {
						this.statusText = Labels.escapeFailure();
						this.inputMode = 2;
					}
				}
				break;

			case 3:
				this.dropItemsAndRewards();

				for(int i = 0; i < this.allyCount; ++i) {
					if(!isDisabled(this.actorArray[i])) {
						this.actorArray[i].sprite = null;
						this.actorArray[i].sprite = this.loadSprite(this.actorArray[i].sprite, "", this.actorArray[i].data.spriteFile, this.actorArray[i].frameWidth, this.actorArray[i].frameHeight);
						this.actorArray[i].sprite.setPosition(this.actorArray[i].x, this.actorArray[i].y);
					}
				}

				this.playMusic("/sound/system/", "battle_victory.mid", 1);
				this.inBattle = true;
				break;

			case 4:
				if(this.messages == null) {
					this.messages = new Vector();
				}

				this.messages.addElement(Labels.defeatMessage());
				this.messageLine = 0;
				this.exitTimer = 0;
				if(this.frameBuffer == null) {
					this.frameBuffer = this.filledArray(this.frameWidth, this.frameHeight, 1426063360);
				}

				this.inBattle = false;
		}

	}

	private void updateAction() {
		switch(this.actionState) {
			case 0:
				if(this.actionQueue[this.actionIndex][0] == 0) {
					this.activeUnit = this.actorArray[this.actionQueue[this.actionIndex][1]];
					this.actorSide = 0;
				} else if(this.actionQueue[this.actionIndex][0] == 1) {
					this.activeUnit = this.enemies2[this.actionQueue[this.actionIndex][1]];
					this.actorSide = 1;
				}

				if(this.activeUnit.canAct) {
					// This can only clear canAct, never set it again within the round.
					this.activeUnit.canAct = !Effect.hasState(this.activeUnit.states, 1);
				}

				if(!isDisabled(this.activeUnit) && this.activeUnit.sprite.isVisible()) {
					// Units that cannot act, or whose side is locked out by inputMode (2 for
					// allies after a failed escape, 1 for enemies), go straight to state 2 without
					// performing anything.
					if(!isActive(this.activeUnit) || (this.actorSide == 0 ? this.inputMode == 2 : this.inputMode == 1)) {
						this.activeUnit.followUpDone = false;
						this.actionState = 2;
						return;
					}

					this.activeUnit.followUpDone = false;
					this.actionState = 1;
					if(this.activeUnit.actionKind != 1 && this.activeUnit.actionKind != 0) {
						if(this.activeUnit.actionKind == 2) {
							this.heldReward = RPGMIDlet.instance.inventory.getItem(this.activeUnit.actionId);
							this.actionType = this.heldReward.targetType;
							this.effectNo = this.heldReward.effectNo;
							switch(this.actionType) {
								case 1:
									// This advances cyclically to the next ally that is not
									// disabled. At least one such ally must exist, or the loop
									// never ends.
									while(isDisabled(this.actorArray[this.activeUnit.targetIndex])) {
										this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
									}
									break;
								case 2:
								case 3:
								// For these target types the method returns with actionState left
								// at 1, so the effect is applied on the next update.
								case 4:
									return;
								case 5:
									// Enemy targets also skip hidden sprites, for example one that
									// has escaped.
									while(isDisabled(this.enemies2[this.activeUnit.targetIndex]) || !this.enemies2[this.activeUnit.targetIndex].sprite.isVisible()) {
										this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
									}
							}
						} else if(this.activeUnit.actionKind == 3) {
							if(this.actorSide == 0) {
								this.actionState = 2;
							} else if(this.actorSide == 1) {
								//敵の逃走
								this.startTime = currentTime();
								this.battleWon = BattleRules.tryEscape(this.actorArray, this.enemies2);
								this.actionState = 5;
								if(this.battleWon) {
									this.statusText = this.activeUnit.data.name + Labels.escapeSuccess();
									// A successful enemy escape plays its death effect for 5
									// ticks, and state 5 then hides its sprite.
									this.effectSprites[this.actionQueue[this.actionIndex][1]] = this.loadUnitPixels(this.activeUnit, this.activeUnit.data.deathEffect, 0);
									this.animTick = 5;
									this.effectFlags[this.actionQueue[this.actionIndex][1]] = true;
									this.hasEffectPending = true;
								} else {
									this.statusText = this.activeUnit.data.name + Labels.escapeFailure();
								}
							}
						} else if(this.activeUnit.actionKind == 5) {
							this.actionState = 2;
						}
					} else {
						this.itemData = new ItemData(this.activeUnit.actionId);
						this.actionType = this.itemData.targetType;
						this.effectNo = this.itemData.effectNo;
						switch(this.actionType) {
							case 1:
							case 7:
								while(isDisabled(this.actorArray[this.activeUnit.targetIndex])) {
									this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.allyCount;
								}
								break;
							case 2:
							case 3:
							case 4:
								return;
							case 5:
								while(isDisabled(this.enemies2[this.activeUnit.targetIndex]) || !this.enemies2[this.activeUnit.targetIndex].sprite.isVisible()) {
									this.activeUnit.targetIndex = (this.activeUnit.targetIndex + 1) % this.enemyCount;
								}
						}
					}
				} else {
					this.activeUnit.followUpDone = false;
					this.actionState = 3;
				}
				break;

			case 1:
				if(this.activeUnit.actionKind == 1) {
					int mpLeft = this.activeUnit.data.mp - this.itemData.mpCost;
					// MP is clamped at 0. For example, 3 MP with a cost of 5 leaves 0.
					this.activeUnit.data.mp = mpLeft < 0 ? 0 : mpLeft;
					if(this.actionQueue[this.actionIndex][0] == 0) {
						this.activeUnit.pose = 3;
						this.dirty2 = true;
						this.actionPhase = 0;
					}
				} else if(this.activeUnit.actionKind == 2) {
					this.inventory.removeItem(this.heldReward.id, 1);
				}

				// A failure while loading the effect is caught so that the turn still advances to
				// state 2.
				try {
					this.applySelection();
				} catch (Exception e) {
					System.err.println("load effect err!!");
					e.printStackTrace();
				}

				this.updateHighlights();
				this.forcedHit = false;
				this.actionState = 2;
				break;

			case 2:
				if(this.hasEffectPending && --this.animTick == 0) {
					// Once animTick reaches 0, every flag is cleared and hasEffectPending ends up
					// false.
					for(int i = 0; i < this.effectFlags.length; ++i) {
						this.effectFlags[i] = false;
						this.hasEffectPending = this.effectFlags[i];
					}
				}

				int row;
				int finished;
				if(this.bossDefeated) {
					finished = 1;

					// Each row's [4] is a countdown. The rows are cleared only when every one of
					// the first checkpointIndex rows has run out.
					for(row = 0; row < this.checkpointIndex; ++row) {
						if(--this.damageRows[row][4] > 0) {
							finished = 0;
						}
					}

					if(finished != 0) {
						this.checkpointIndex = 0;
						this.dirty2 = true;
						this.actionPhase = 0;
						this.bossDefeated = false;
					}
				}

				if(this.forcedHit) {
					finished = 1;

					// Rows that reach 0 are reset to 14 while any other row is still counting.
					// When all finish together, all restart at 14 and bossDefeated counts them
					// down again, so the damage figures get a second display of 14 ticks.
					for(row = 0; row < this.checkpointIndex; ++row) {
						if(--this.damageRows[row][4] > 0) {
							finished = 0;
						} else {
							this.damageRows[row][4] = 14;
						}
					}

					if(finished != 0) {
						this.checkpointIndex = 0;
						if(!this.activeUnit.followUpDone) {
							this.commitTurnActions();
						} else {
							this.activeUnit.finishAction();
							if(this.activeUnit.deathStyle == 1 && isDisabled(this.activeUnit)) {
								this.effectSprites[this.actionQueue[this.actionIndex][1]] = this.loadUnitPixels(this.activeUnit, this.activeUnit.data.deathEffect, 0);
								this.animTick = 5;
								this.effectFlags[this.actionQueue[this.actionIndex][1]] = true;
								this.hasEffectPending = true;
							}
						}

						this.forcedHit = false;
						this.bossDefeated = true;
					}
				}

				//演出終了時に演出用の画像を解放する
				--this.actionCount;
				// This is reached once per action. It starts the damage countdown and drops the
				// effect images so their memory can be reclaimed. An item with no HP or MP amount,
				// or a skill with power 0, shows no damage rows.
				if(this.actionCount == 0) {
					this.forcedHit = true;
					if(this.activeUnit.actionKind == 2 ? this.heldReward.hpAmount == 0 && this.heldReward.mpAmount == 0 : this.itemData.power == 0) {
						this.checkpointIndex = 0;
					}

					this.activeUnit.finishAction();
					this.effectSprite = null;
					this.effectOverlaySprite = null;
					this.skillIcons = null;
					Renderer.frames = (int[][])null;
					System.gc();
				}

				// The next step waits until the effect, the flashing and both countdowns have all
				// finished. Victory is checked before defeat, so if both sides fall at once the
				// battle counts as won.
				if(this.actionCount < 0 && !this.forcedHit && !this.hasEffectPending && !this.bossDefeated) {
					if(this.controlsInverted) {
						this.actionState = 3;
					} else if(this.allMonstersHidden()) {
						this.setPhase((byte)3);
					} else if(this.allPlayersDown()) {
						this.setPhase((byte)4);
					} else if(!this.activeUnit.followUpDone) {
						this.activeUnit.followUpDone = true;
						this.resolveAction(this.activeUnit);
					} else {
						this.actionState = 3;
					}
				}
				break;

			case 3:
				++this.actionIndex;
				// actionSeed counts completed rounds. In auto battle, the next round starts
				// without command input.
				if(this.actionIndex == this.actionCount2) {
					++this.actionSeed;
					if(this.autoBattle || this.controlsInverted) {
						this.setPhase((byte)2);
					} else {
						this.setPhase((byte)1);
						this.inputMode = 0;
					}
				} else {
					this.actionState = 4;
				}
				break;

			case 4:
				if(this.hasTeamBonus) {
					for(int i = 0; i < Effect2.count(this.effects2); ++i) {
						Effect2 effect;
						if((effect = (Effect2)this.effects2.elementAt(i)).isRunning()) {
							effect.update();
						}
					}

					this.hasTeamBonus = Effect2.anyRunning(this.effects2);
					this.dirty2 = true;
					this.actionPhase = 0;
				}

				this.actionState = 0;
				// The first time this state is reached in a battle, actionSeed is still 0, so the
				// index jumps to the last slot and state 3 ends the round at once. The opening
				// pass of phase 2 only lets enemies choose actions, and nothing is executed.
				if(this.actionSeed == 0) {
					this.actionIndex = this.actionCount2 - 1;
					this.actionState = 3;
				}
				break;

			case 5:
				this.currentTime = currentTime();
				// The result message stays on screen for at least 500 ms.
				if(this.currentTime - this.startTime > 500L) {
					if(this.muted) {
						if(this.allSlotsReady) {
							// On a successful escape, fallen allies are brought back to 1 HP
							// before the battle ends.
							for(int i = 0; i < this.allyCount; ++i) {
								if(isDisabled(this.actorArray[i])) {
									this.actorArray[i].data.hp = 1;
								}
							}

							this.endBattle();
							System.gc();
						} else {
							// After a failed escape the round continues from state 4 with enemies
							// only.
							this.actionState = 4;
							this.muted = false;
						}
					} else {
						if(this.battleWon) {
							this.activeUnit.sprite.setVisible(false);
						}

						this.actionState = 2;
					}
				}
		}

	}
}
