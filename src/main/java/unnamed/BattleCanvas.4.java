package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Battle screen state. Party members live in actorArray with side 0, and monsters live in enemies2
 * with side 1. All screen positions carry GameContext.offsetX and offsetY. The enemies and bullets
 * vectors hold the usable item list and its counts.
 */
public final class BattleCanvas extends Canvas implements GameContext, Runnable {
    public static BattleCanvas instance;
    public boolean dirty;
    public int[] candidateIds;
    public int[] buffer;
    public int phase;
    public byte menuState;
    public byte actionState;
    public Vector enemies;
    public Vector bullets;
    public Vector effects;
    public boolean hasTeamBonus;
    public byte actionPhase;
    public int allyCount;
    public int enemyCount;
    public int chosenId;
    public Vector effects2;
    public BattleRules actionResolver;
    public Actor[] actorArray;
    public Actor[] enemies2;
    public Actor activeUnit;
    public HudRenderer inventory;
    public Sprite cursorSprite;
    public Sprite sprite;
    public Sprite hpBarSprite;
    public Sprite fontSprite;
    public Sprite itemIconSprite;
    public Sprite flameSprite;
    public Sprite dropSprite;
    public Sprite keySprite;
    public Sprite doorSprite;
    public Sprite[] skillIcons;
    public int actionCount;
    public int actionType;
    public String statusText;
    public boolean allSlotsReady;
    public int cursorPos;
    public int health;
    public int columns;
    public int experience;
    public int coins;
    public int itemIndex;
    public int mapHeight;
    public int columnCount;
    public int gridRow;
    public int gridRows;
    public ListItem heldReward;
    public ItemData itemData;
    public int animTick;
    public boolean hasEffectPending;
    public boolean[] effectFlags;
    public boolean[] flashing;
    public boolean[] keysDown;
    public boolean[] deadFlags;
    public boolean canAttack;
    public int[][] damageRows;
    public int[][] damageDigits;
    public boolean forcedHit;
    public int checkpointIndex;
    public int[][] effectSprites;
    public int actionSeed;
    public int dropPending;
    public Vector messages;
    public int animOffset;
    public int animFrame;
    public int effectNo;
    public boolean controlsInverted;
    public String bgmPath;
    public int[] effectParams;
    public boolean effectFlag;
    public String effectName;
    public String effectSubName;
    private int counter;

    private void initTeamState() {
        this.controlsInverted = false;
        this.effects2 = DataStore.instance().loadParty(this.chosenId);
        this.hasTeamBonus = Effect2.hasBonus(this.effects2);
    }

    private void loadPartyUnits() {
        Vector team = RPGMIDlet.game.session.party;
        Vector candidates = new Vector();
        this.allyCount = 0;
        for (int i = 0; i < team.size(); i++) {
            TextResource t = (TextResource) team.elementAt(i);
            if (t.enabled) {
                candidates.addElement(t);
            }
        }
        this.allyCount = candidates.size();
        // layout holds x,y pairs, one pair per enabled member in party order.
        int[] layout = getLayout(this.allyCount);
        this.actorArray = new Actor[this.allyCount];
        for (int i = 0; i < this.allyCount; i++) {
            this.actorArray[i] = new Actor();
            this.actorArray[i].template = (TextResource) candidates.elementAt(i);
            int[] stats = this.actorArray[i].template.stats;
            this.actorArray[i].side = 0;
            this.actorArray[i].x = layout[2 * i] + GameContext.offsetX;
            this.actorArray[i].y = layout[2 * i + 1] + GameContext.offsetY;
            // stats[0..1] are the frame size and stats[2..5] the bounds box. Only the box is moved
            // by the screen offset.
            this.actorArray[i].bounds = new int[]{stats[2] + GameContext.offsetX, stats[3] + GameContext.offsetY, stats[4] + GameContext.offsetX, stats[5] + GameContext.offsetY};
            this.actorArray[i].frameW = stats[0];
            this.actorArray[i].frameH = stats[1];
            this.actorArray[i].reset();
        }
    }

    private void loadMonsterTeam() {
        try {
            int[] data;
            Vector forcedList = DataStore.instance().loadMonsterTeamData(this.chosenId);
            data = (int[]) forcedList.elementAt(0);
            this.loadBanner((String) forcedList.elementAt(1));
            this.bgmPath = (String) forcedList.elementAt(2);
            this.enemyCount = data[0];
            this.enemies2 = new Actor[this.enemyCount];
            for (int i = 0; i < this.enemyCount; i++) {
                // data[0] is the monster count, followed by one (template, x, y) triple per
                // monster. Monster 1 reads data[4], data[5] and data[6].
                int templateId = data[3 * i + 1];
                int posX = data[3 * i + 2] + GameContext.offsetX;
                int posY = data[3 * i + 3] + GameContext.offsetY;
                this.enemies2[i] = new Actor();
                this.enemies2[i].side = (byte) 1;
                this.enemies2[i].template = this.loadText(templateId, this.enemies2[i]);
                this.enemies2[i].x = posX;
                this.enemies2[i].y = posY;
                int[] array1;
                (array1 = this.enemies2[i].bounds)[0] += GameContext.offsetX;
                array1[1] += GameContext.offsetY;
                array1[2] += GameContext.offsetX;
                array1[3] += GameContext.offsetY;
                this.enemies2[i].bounds = array1;
                this.enemies2[i].reset();
            }
        } catch (Exception ex) {
            System.out.println("iMonsterTeamNo = " + this.chosenId);
            System.err.println("iMonsterCount = " + this.enemyCount);
            ex.printStackTrace();
        }
    }

    private void refreshItemList() {
        try {
            int i;
            this.enemies.removeAllElements();
            this.bullets.removeAllElements();
            for (i = 0; i < this.inventory.items.size(); i++) {
                int[] j = (int[]) this.inventory.items.elementAt(i);
                ListItem data;
                // Only kinds 0 and 1 are listed. enemies and bullets stay parallel: bullets[i]
                // holds the count read for enemies[i].
                if ((data = RPGMIDlet.game.database.findItem(j[0])).kind == 0 || data.kind == 1) {
                    this.enemies.addElement(data);
                    this.bullets.addElement(new Integer(j[1]));
                }
            }
            if (this.enemies.size() > 0) {
                this.cursorPos = 0;
                this.health = this.enemies.size();
                this.experience = 0;
                // Pages round up: 7 items with 3 columns give 2 + 1 = 3. With an empty list, the
                // cursor and counters keep their previous values.
                this.coins = this.enemies.size() / this.columns;
                if (this.enemies.size() % this.columns > 0) {
                    this.coins++;
                }
            }
        } catch (Exception ex) {
            System.err.println("\u8b80\u53d6\u53ef\u7528\u9053\u5177\u932f\u8aa4\uff01");
            ex.printStackTrace();
        }
    }

    private void loadMonsterEntries(int actorIndex) {
        TextResource monster = this.actorArray[actorIndex].template;
        this.effects.removeAllElements();
        int skillCount = monster.getSkills().size();
        for (int i = 0; i < skillCount; i++) {
            ItemData skillData = new ItemData(Integer.parseInt((String) monster.getSkills().elementAt(i)));
            this.effects.addElement(skillData);
        }
        this.mapHeight = this.effects.size();
        // Rows round up: 5 skills with columnCount 4 give 1 + 1 = 2. An empty list gives 1 row.
        // columnCount must be nonzero.
        this.gridRows = this.effects.size() > 0 ? this.effects.size() / this.columnCount : 1;
        if (this.effects.size() % this.columnCount != 0) {
            this.gridRows++;
        }

        this.gridRow = 0;
        this.itemIndex = 0;
    }

    private void applySelection() {
        this.loadEffectConfig(this.effectNo);
        this.actionCount = this.effectParams[0];
        this.activeUnit.setPosition(this.effectParams[5] + GameContext.offsetX, this.effectParams[6] + GameContext.offsetY);
        this.activeUnit.facing = this.effectParams[7];
        this.keySprite = this.loadSprite(this.keySprite, "", this.effectName, this.effectParams[1], this.effectParams[2]);
        if (this.activeUnit.side == 0) {
            if (activeUnit.state == 2) {
                // A state-2 action draws the acting unit's label instead of the configured
                // sub-effect. An empty name skips the second sprite.
                effectSubName = activeUnit.template.label;
            }
            if (!this.effectSubName.equals("")) {
                this.doorSprite = this.loadSprite(this.doorSprite, "", this.effectSubName, this.effectParams[3], this.effectParams[4]);
            }
        } else if (this.activeUnit.side == 1) {
            // skillIcons is allocated once, with one slot per ally. Cases 1 and 7 fill only slot
            // 0, with the targeted ally's sprite.
            if (this.skillIcons == null)
                this.skillIcons = new Sprite[this.allyCount];
            switch (this.actionType) {
                case 1:
                case 7:
                    this.skillIcons[0] = this.loadSprite(this.skillIcons[0], "", this.actorArray[this.activeUnit.index].template.spritePath, this.actorArray[this.activeUnit.index].frameW, this.actorArray[this.activeUnit.index].frameH);
                    break;
                case 2:
                    for (int i = 0; i < this.skillIcons.length; i++)
                        this.skillIcons[i] = this.loadSprite(this.skillIcons[i], "", this.actorArray[i].template.spritePath, this.actorArray[i].frameW, this.actorArray[i].frameH);
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < this.enemyCount; i++) {
            // Disabled monsters keep their previous pixels.
            if (!isDisabled(this.enemies2[i])) {
                this.effectSprites[i] = this.loadUnitPixels(this.enemies2[i], this.enemies2[i].template.portraitPath, this.effectParams[8]);
            }
        }
        EffectManager.instance().play(this.effectNo, this.effectFlag);
    }

    private void loadEffectConfig(int cfgId) {
        try {
            // The read order must match the file: eight shorts, one int, a boolean, then two UTF
            // strings.
            DataInputStream in = new DataInputStream(openResource(this.getClass(), "/text/EffectCollection/" + cfgId));
            this.effectParams = new int[9];
            for (int i = 0; i < this.effectParams.length - 1; ++i) {
                this.effectParams[i] = in.readShort();
            }
            this.effectParams[8] = in.readInt();
            this.effectFlag = in.readBoolean();
            this.effectName = in.readUTF();
            this.effectSubName = in.readUTF();
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateHighlights() {
        for (int i = 0; i < this.flashing.length; i++) {
            this.flashing[i] = false;
            this.keysDown[i] = false;
        }
        this.checkpointIndex = 0;
        switch (this.actionType) {
            case 1:
            case 3:
            case 7:
                this.actionResolver.evaluate(this.activeUnit, this.actorArray[this.activeUnit.index]);
                this.flashing[this.checkpointIndex] = this.actionResolver.hit;
                this.keysDown[this.checkpointIndex] = this.actionResolver.hit;
                // In the loops below, canAttack ends up holding the critical flag of the last
                // target evaluated.
                this.canAttack = this.actionResolver.critical;
                this.layoutDamageDigits(this.checkpointIndex, this.actionResolver.damage, this.actorArray[this.activeUnit.index].sprite, 0);
                this.checkpointIndex = 1;
                break;
            case 2:
            case 4:
                for (int i = 0; i < this.allyCount; i++) {
                    this.actionResolver.evaluate(this.activeUnit, this.actorArray[i]);
                    this.flashing[i] = this.actionResolver.hit;
                    // flashing is indexed by ally, but keysDown and the damage rows are indexed by
                    // slot. In case 2 a disabled ally is evaluated but takes no slot, so the two
                    // indices can drift apart.
                    this.keysDown[this.checkpointIndex] = this.actionResolver.hit;
                    this.canAttack = this.actionResolver.critical;
                    // Case 2 lays out digits only for allies that are not disabled. Case 4 lays
                    // them out for every ally.
                    if (actionType == 2 ? !isDisabled(this.actorArray[i]) : this.actionType == 4) {
                        this.layoutDamageDigits(this.checkpointIndex, this.actionResolver.damage, this.actorArray[i].sprite, 0);
                        this.checkpointIndex++;
                    }
                }
                break;
            case 5:
                this.actionResolver.evaluate(this.activeUnit, this.enemies2[this.activeUnit.index]);
                this.flashing[this.checkpointIndex] = this.actionResolver.hit;
                this.keysDown[this.checkpointIndex] = this.actionResolver.hit;
                this.canAttack = this.actionResolver.critical;
                this.layoutDamageDigits(this.checkpointIndex, this.actionResolver.damage, this.enemies2[this.activeUnit.index].sprite, 1);
                this.checkpointIndex = 1;
                break;
            case 6:
                // Only visible monsters are evaluated or given a slot. checkpointIndex ends as the
                // number of damage slots in use.
                for (int i = 0; i < this.enemyCount; ++i) {
                    if (((Layer) this.enemies2[i].sprite).isVisible()) {
                        this.actionResolver.evaluate(activeUnit, this.enemies2[i]);
                        this.flashing[i] = this.actionResolver.hit;
                        this.keysDown[this.checkpointIndex] = this.actionResolver.hit;
                        this.canAttack = this.actionResolver.critical;
                        this.layoutDamageDigits(this.checkpointIndex, this.actionResolver.damage, this.enemies2[i].sprite, 1);
                        this.checkpointIndex++;
                    }
                }
                break;
            default:
                break;
        }
        // In state 0 the text changes only on a critical; otherwise the previous statusText stays.
        // State 1 shows the chosen skill and state 2 the chosen item, so selectCurrentMonster or
        // selectCurrentItem must run first.
        if (this.activeUnit.state == 0) {
            if (this.canAttack) {
                this.statusText = Labels.statusLabel();
            }
        } else if (this.activeUnit.state == 1) {
            this.statusText = this.itemData.name;
        } else if (this.activeUnit.state == 2) {
            this.statusText = this.heldReward.name;
        }
    }

    private void layoutDamageDigits(int slot, int value, Sprite sprite, int side) {
        int centerX = ((Layer) sprite).getX() + ((Layer) sprite).getWidth() / 2;
        int topY = ((Layer) sprite).getY();
        this.damageRows[slot][0] = value;
        this.damageRows[slot][1] = centerX;
        this.damageRows[slot][2] = topY;
        this.damageRows[slot][3] = 0;
        // The sign stays only in row[0]. The digits are those of the magnitude.
        int absVal = Math.abs(value);
        // split the value into decimal digits; row[3] holds the digit count
        do {
            damageRows[slot][3]++;
            // Digits are stored least significant first, starting at index 1. For 305 that gives
            // [1]=5, [2]=0, [3]=3 and a count of 3. The do-while makes a value of 0 still yield
            // one digit. Each damageDigits row needs room for count+1 entries.
            this.damageDigits[slot][this.damageRows[slot][3]] = absVal % 10;
        } while ((absVal /= 10) > 0);
        // keysDown[slot] is read here, so callers store it for this slot before calling.
        if (this.keysDown[slot]) {
            switch (this.damageRows[slot][3]) {
                case 1: this.damageRows[slot][4] = 14; break;
                case 2: this.damageRows[slot][4] = 14; break;
                case 3: this.damageRows[slot][4] = 14; break;
                case 4: this.damageRows[slot][4] = 14; break;
                default: break;
            }
        } else
            this.damageRows[slot][4] = 14;

        // x moves right by count*7/2 with integer division. Three digits shift it 10 pixels; one
        // digit shifts it 3.
        this.damageRows[slot][1] += this.damageRows[slot][3] * 7 / 2;
        if (side == 0) {
            this.damageRows[slot][2] += 15;
        } else if (side == 1) {
            // Monster-side numbers go above the sprite top, 3 pixels higher on a critical.
            // canAttack must already hold this target's result before the call.
            this.damageRows[slot][2] -= this.canAttack ? 13 : 10;
        }
    }

    private void selectCurrentItem() {
        // cursorPos indexes the list built by refreshItemList.
        this.heldReward = (ListItem) this.enemies.elementAt(this.cursorPos);
        this.actionType = this.heldReward.actionType;
    }

    private void selectCurrentMonster() {
        // itemIndex counts from the end, so index 0 picks the last skill loaded.
        this.itemData = (ItemData) this.effects.elementAt(this.effects.size() - 1 - this.itemIndex);
        this.actionType = this.itemData.kind;
    }

    private void commitTurnActions() {
        // deadFlags is cleared over the length of flashing, so it must be at least as long.
        for (int i = 0; i < this.flashing.length; i++) {
            this.deadFlags[i] = false;
        }
        this.checkpointIndex = 0;
        // State 2 applies the action to every eligible target whether or not it hit. States 0 and
        // 1 (the else branch) apply only where flashing marked a hit. Any other state changes
        // nothing except the cleared flags.
        if (this.activeUnit.state != 1 && this.activeUnit.state != 0) {
            if (this.activeUnit.state == 2) {
                switch (this.actionType) {
                    case 1:
                    case 7:
                        this.actionResolver.apply(this.activeUnit, this.actorArray[this.activeUnit.index]);
                        this.actorArray[this.activeUnit.index].reset();
                        this.checkpointIndex = 1;
                        break;
                    case 2:
                        for (int i = 0; i < this.allyCount; i++) {
                            if (!isDisabled(this.actorArray[i])) {
                                this.actionResolver.apply(this.activeUnit, this.actorArray[i]);
                                this.actorArray[i].reset();
                                this.checkpointIndex++;
                            }
                        }
                        break;
                    // Cases 3 and 4 apply nothing; they only reset allies that are disabled.
                    case 3:
                        if (isDisabled(this.actorArray[this.activeUnit.index])) {
                            this.actorArray[this.activeUnit.index].reset();
                        }
                        this.checkpointIndex = 1;
                        break;
                    case 4:
                        for (int i = 0; i < this.allyCount; i++) {
                            if (isDisabled(this.actorArray[i])) {
                                this.actorArray[i].reset();
                            }
                            this.checkpointIndex++;
                        }
                        break;
                    case 5:
                        this.actionResolver.apply(this.activeUnit, this.enemies2[this.activeUnit.index]);
                        this.deadFlags[this.checkpointIndex] = BattleRules.forced;
                        this.enemies2[this.activeUnit.index].reset();
                        // A monster that becomes disabled here gets its pixels reloaded with
                        // parameter 0 and queues the effect for 5 ticks. Its deadFlags entry is
                        // cleared, and checkpointIndex stays 0 instead of 1.
                        if (isDisabled(this.enemies2[this.activeUnit.index])) {
                            this.effectSprites[this.activeUnit.index] = this.loadUnitPixels(this.enemies2[this.activeUnit.index], this.enemies2[this.activeUnit.index].template.portraitPath, 0);
                            this.animTick = 5;
                            this.effectFlags[this.activeUnit.index] = true;
                            this.hasEffectPending = true;
                            this.deadFlags[this.checkpointIndex] = false;
                        } else
                            this.checkpointIndex = 1;
                        break;
                    case 6:
                        for (int i = 0; i < this.enemyCount; i++) {
                            if (!isDisabled(this.enemies2[i])) {
                                this.actionResolver.apply(this.activeUnit, this.enemies2[i]);
                                this.deadFlags[i] = BattleRules.forced;
                                this.enemies2[i].reset();
                                if (isDisabled(this.enemies2[i])) {
                                    this.effectSprites[i] = this.loadUnitPixels(this.enemies2[i], this.enemies2[i].template.portraitPath, 0);
                                    this.animTick = 5;
                                    this.effectFlags[i] = true;
                                    this.hasEffectPending = true;
                                    this.deadFlags[i] = false;
                                }
                            } else
                                this.checkpointIndex++;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (this.actionType) {
                case 1:
                case 7:
                    if (this.flashing[0]) {
                        this.actionResolver.apply(this.activeUnit, this.actorArray[this.activeUnit.index]);
                    }
                    this.actorArray[this.activeUnit.index].reset();
                    this.checkpointIndex = 1;
                    break;
                case 2:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (!isDisabled(this.actorArray[i])) {
                            if (this.flashing[i]) {
                                this.actionResolver.apply(this.activeUnit, this.actorArray[i]);
                            }
                            this.actorArray[i].reset();
                            this.checkpointIndex++;
                        }
                    }
                    break;
                case 3:
                    if (isDisabled(this.actorArray[this.activeUnit.index])) {
                        this.actorArray[this.activeUnit.index].reset();
                    }
                    this.checkpointIndex = 1;
                    break;
                case 4:
                    for (int i = 0; i < this.allyCount; i++) {
                        if (isDisabled(this.actorArray[i])) {
                            this.actorArray[i].reset();
                        }
                        this.checkpointIndex++;
                    }
                    break;
                case 5:
                    if (this.flashing[0]) {
                        this.actionResolver.apply(this.activeUnit, this.enemies2[this.activeUnit.index]);
                        this.deadFlags[this.checkpointIndex] = BattleRules.forced;
                    }
                    this.enemies2[this.activeUnit.index].reset();
                    if (isDisabled(this.enemies2[this.activeUnit.index])) {
                        this.effectSprites[this.activeUnit.index] = this.loadUnitPixels(this.enemies2[this.activeUnit.index], this.enemies2[this.activeUnit.index].template.portraitPath, 0);
                        this.animTick = 5;
                        this.effectFlags[this.activeUnit.index] = true;
                        this.hasEffectPending = true;
                        this.deadFlags[this.checkpointIndex] = false;
                    } else
                        this.checkpointIndex = 1;
                    break;
                case 6:
                    for (int i = 0; i < this.enemyCount; i++) {
                        if (!isDisabled(this.enemies2[i])) {
                            if (this.flashing[i]) {
                                this.actionResolver.apply(this.activeUnit, this.enemies2[i]);
                                this.deadFlags[i] = BattleRules.forced;
                            }
                            this.enemies2[i].reset();
                            if (isDisabled(this.enemies2[i])) {
                                this.effectSprites[i] = this.loadUnitPixels(this.enemies2[i], this.enemies2[i].template.portraitPath, 0);
                                this.animTick = 5;
                                this.effectFlags[i] = true;
                                this.hasEffectPending = true;
                                this.deadFlags[i] = false;
                            }
                        } else
                            this.checkpointIndex++;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With no monsters this returns true.
     */
    private boolean allMonstersHidden() {
        for (int i = 0; i < this.enemyCount; i++)
            if (((Layer) this.enemies2[i].sprite).isVisible()) {
                return false;
            }
        return true;
    }

    private void resolveAction(Actor actor) {
        int damage = Effect.calculate(actor);
        if (damage != 0) {
            this.forcedHit = true;
            // A nonzero result takes damage slot 0 and shows as a hit. canAttack is cleared before
            // the layout call so the number uses the non-critical offset.
            this.checkpointIndex = 1;
            this.flashing[0] = true;
            this.keysDown[0] = true;
            this.canAttack = false;
            this.layoutDamageDigits(0, damage, actor.sprite, actor.side);
        }
        Effect.apply(actor.statuses, actionSeed);
        // The actor is reset only when no damage was shown.
        if (damage == 0) {
            actor.reset();
        }
    }

    private void dropItemsAndRewards() {
        if (this.messages == null) {
            this.messages = new Vector();
        }
        // messages is created on first use and is only appended to here, never cleared.
        this.messages.addElement(Labels.dropTitle());
        int expTotal = 0;
        int goldTotal = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            if (isDisabled(this.enemies2[i])) {
                for (int j = 0; j < TextResource.slotCount; j++) {
                    int itemId = this.enemies2[i].template.dropIds[j];
                    int dropRate = this.enemies2[i].template.dropRates[j];
                    // A flag of 0 means the drop has no stage condition. A flag n checks entry n-1
                    // of the unlocked table.
                    if (this.enemies2[i].template.dropFlags[j] - 1 == -1 || Globals.progress.stages.unlocked[this.enemies2[i].template.dropFlags[j] - 1]) {
                        int roll = GameContext.random.nextInt();
                        // nextInt()>>>16 keeps the top 16 bits (0..65535), so the roll is 1..1000.
                        // A drop needs roll < dropRate, so a rate of 500 drops on rolls 1..499 and
                        // a rate of 1 never drops.
                        roll = (roll >>> 16) % 1000 + 1;
                        System.out.println(this.enemies2[i].template.dropIds[j] + " \u7269\u54c1\u6389\u843d\u7387\uff1a" + dropRate + " \u672c\u6b21\u958b\u734e\u865f\u78bc\uff1a" + roll);
                        if (roll < dropRate) {
                            System.out.println(this.enemies2[i].template.dropIds[j] + " \u6709\u6389\u843d\uff01");
                            // the first two digits of the id tell which table it belongs to
                            String prefix = String.valueOf(itemId).substring(0, 2);
                            // Only prefixes 11 and 12 add a message. Any other id still goes into
                            // the inventory, with no message.
                            if (prefix.equals("11")) {
                                this.messages.addElement(Labels.dropPrefix() + RPGMIDlet.game.database.findItem(itemId).name);
                            } else if (prefix.equals("12")) {
                                this.messages.addElement(Labels.dropPrefix() + RPGMIDlet.game.database.findWeapon(itemId).name);
                            }
                            this.inventory.addItem(itemId, 1);
                        }
                    }
                }
                expTotal += this.enemies2[i].template.exp;
                goldTotal += this.enemies2[i].template.gold;
            }
        }
        this.messages.addElement(Labels.dropPrefix() + Labels.expTitle() + expTotal);
        this.messages.addElement(Labels.dropPrefix() + Labels.goldTitle() + goldTotal);
        for (int i = 0; i < this.allyCount; i++) {
            if (this.actorArray[i].template.hp < this.actorArray[i].template.maxHp) {
                this.actorArray[i].template.exp = this.actorArray[i].template.exp + expTotal;
            }
            BattleRules.describe(this.actorArray[i].template, this.messages);
        }
        RPGMIDlet.game.database.addGold(goldTotal);
        this.dropPending = 0;
    }

    /**
     * With no allies this returns true.
     */
    private boolean allPlayersDown() {
        for (int i = 0; i < this.allyCount; i++)
            if (!isDisabled(this.actorArray[i])) {
                return false;
            }
        return true;
    }

    private void tickTimer() {
        // animOffset must start positive: from 0 or below, the pre-decrement never reaches 0
        // again. Every 15 ticks the frame advances, cycling 0 to 8.
        if (--this.animOffset == 0) {
            this.animOffset = 15;
            this.animFrame = (this.animFrame + 1) % 9;
        }
    }

}
