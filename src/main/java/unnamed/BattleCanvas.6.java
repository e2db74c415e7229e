package unnamed;

import current.RPGMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class BattleCanvas extends Canvas implements GameContext, Runnable {
    public static BattleCanvas instance;
    
    public Sprite attachOverlay;
    public int[] buffer;
    public boolean dirty;
    public byte mode;
    public Sprite frameIcon;
    public Sprite bannerSprite;
    public Sprite keySprite;
    public int cameraY;
    public byte menuState;
    public Actor[] actorArray;
    public Actor[] enemies2;
    public Sprite sprite;
    public Sprite bossSprite;
    public int actionIndex;
    public int actionType;
    public HudRenderer inventory;
    public boolean dirty2;
    public int gridRow;
    public boolean allSlotsReady;
    public Sprite flameSprite;
    public Sprite dropSprite;
    public int pointerX;
    public int pointerY;
    public byte gameState;
    public byte actionPhase;
    public ListItem heldReward;
    public Skill itemData;
    public boolean dirty3;
    public int checkpointIndex;
    public int[] candidateIds;
    public int dropPending;
    public Vector messages;
    public boolean inBattle;
    public Vector effects;
    public Vector enemies;

    /** Set when every ally is ordered to attack at once. */
    public boolean autoBattle;

    public int actorIndex;
    public int allyCount;
    public int enemyCount;
    public Sprite cursorSprite;
    public int health;
    public int columns;
    public int experience;
    public int coins;
    public boolean muted;
    public int itemIndex;
    public int mapHeight;
    public int columnCount;
    public int gridRows;
    public int phase;
    public int gaugeFrame;
    public int cursorPos;
    public int animOffset;
    public GameCanvas gameCanvas;
    public Graphics graphics;
    
    public int bonusPoints;
    public int exitTimer;
    public int fontScale;
    public String statusText;
    public boolean hasTeamBonus;
    
    /**
     * Input is accepted only once phase exceeds 3. phase resets to 0 only after a non-zero key
     * state, so after a press the next three frames are ignored (about 100 ms at the 33 ms loop
     * sleep). An idle pad keeps counting up, so the next press is taken at once.
     */
    private void processKeys() {
        int code = gameCanvas.getKeyStates();
        // accept input only every few frames
        if (++phase > 3) {
            // Key states are compared with ==, so pressing two keys at once matches no branch here
            // or in handleKey.
            if (Settings.debugMode) { // debug keys: end the battle, or refill every actor's hp and mp
                if (code == 1024) {
                    inBattle = true;
                    endBattle();
                }
                if (code == 4096) {
                    for (int i = 0; i < actorArray.length; i++) {
                        actorArray[i].stats.hp = actorArray[i].maxHp();
                        actorArray[i].stats.mp = actorArray[i].maxMp();
                    }
                    dirty2 = true;
                }
            }
            switch (mode) {
                case 1:
                    handleKey(code);
                    break;
                case 2:
                    if ((code == -7 || code == 2048)
                            && autoBattle) {
                        autoBattle = false;
                    }
                    break;
                case 3: // advance result messages
                    if (code != 0) {
                        // dropPending is the index of the result message on screen. Stepping past
                        // the last message ends the battle. Reaching bonusPoints plays the
                        // level-up tune, and both can happen on the same press.
                        if (++dropPending > messages.size() - 1) {
                            endBattle();
                            System.gc();
                        }
                        if (dropPending == bonusPoints) {
                            playMusic("/sound/system/", "battle_lvup.mid", 1);
                        }
                    }
                    break;
            }
            if (code != 0) {
                phase = 0;
            }
        }
    }

    /**
     * menuState selects the submenu: 0 command choice, 1 target choice, 2 skill grid, 3 item grid.
     * The GameCanvas bits handled are 2 up, 64 down, 4 left and 32 right.
     */
    private void handleKey(int k) {
        if (k == 2) {
            switch (menuState) {
                case 0:
                    return;
                case 1:
                    if (actionType == 5) {
                        // For enemy targets, the selection skips disabled and hidden enemies. At
                        // least one enemy must be enabled and visible, or this loop never ends.
                        do {
                            if (--cameraY < 0) cameraY = enemyCount - 1;
                        } while (isDisabled(enemies2[cameraY])
                                || !((Layer) enemies2[cameraY].sprite).isVisible());
                    } else if (actionType == 1 || actionType == 3) {
                        // Ally targets cycle over every ally, including disabled ones; the
                        // target's state is checked only on confirm.
                        if (--cameraY < 0) cameraY = allyCount - 1;
                    } else if (actionType == 7) {
                        cameraY = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    // Up steps back by fontScale, except at the first cell of a row past index 0,
                    // which steps back by one. With columnCount 2 and fontScale 2: 3 goes to 1, 2
                    // goes to 1, and 1 wraps to mapHeight - 1.
                    itemIndex -= (itemIndex > 0 && itemIndex % columnCount == 0) ? 1 : fontScale;
                    if (itemIndex < 0) {
                        itemIndex = mapHeight - 1;
                        gridRow = gridRows - 1;
                    } else {
                        gridRow = itemIndex / columnCount;
                    }
                    break;
                case 3:
                    cursorPos -= fontScale;
                    if (cursorPos < 0) {
                        cursorPos = health - 1;
                        // experience holds the cursor's row, from cursorPos / columns; coins - 1
                        // is the last row.
                        experience = coins - 1;
                    } else {
                        experience = cursorPos / columns;
                    }
                    break;
                default:
                    return;
            }
            dirty2 = true;
            return;
        } else if (k == 64) {
            switch (menuState) {
                case 0:
                    return;
                case 1:
                    if (actionType == 5) {
                        do {
                            if (++cameraY > enemyCount - 1) cameraY = 0;
                        } while (isDisabled(enemies2[cameraY])
                                || !((Layer) enemies2[cameraY].sprite).isVisible());
                    } else if (actionType == 1 || actionType == 3) {
                        if (++cameraY > allyCount - 1) cameraY = 0;
                    } else if (actionType == 7) {
                        cameraY = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    // Down steps by fontScale, but from the last column of a row it steps by one.
                    // With columnCount 2 and fontScale 2: 1 goes to 2, and 0 goes to 2. Passing
                    // the end wraps to 0.
                    itemIndex += (itemIndex > 0 && (itemIndex + 1) % columnCount == 0) ? 1 : fontScale;
                    if (itemIndex > mapHeight - 1) {
                        itemIndex = 0;
                        gridRow = 0;
                    } else {
                        gridRow = itemIndex / columnCount;
                    }
                    break;
                case 3:
                    cursorPos += fontScale;
                    if (cursorPos > health - 1) {
                        cursorPos = 0;
                        experience = 0;
                    } else {
                        experience = cursorPos / columns;
                    }
                    break;
                default:
                    return;
            }
            dirty2 = true;
            return;
        } else if (k == 4) {
            switch (menuState) {
                case 0:
                    // On the command row, gaugeFrame cycles 0 to 4 and picks the command that
                    // confirm runs. While muted is set, the first move refreshes the label and
                    // clears muted.
                    if (--gaugeFrame < 0) gaugeFrame = 4;
                    if (muted) {
                        updateLabel();
                        muted = false;
                    }
                    return;
                case 1:
                    if (actionType == 5) {
                        do {
                            if (--cameraY < 0) cameraY = enemyCount - 1;
                        } while (isDisabled(enemies2[cameraY])
                                || !((Layer) enemies2[cameraY].sprite).isVisible());
                    } else if (actionType == 1 || actionType == 3) {
                        if (--cameraY < 0) cameraY = allyCount - 1;
                    } else if (actionType == 7) {
                        cameraY = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    // Left and right clamp at the ends of the list, where up and down wrap.
                    itemIndex--;
                    if (itemIndex < 0) {
                        itemIndex = 0;
                        gridRow = 0;
                    } else {
                        gridRow = itemIndex / columnCount;
                    }
                    break;
                case 3:
                    cursorPos--;
                    if (cursorPos < 0) {
                        cursorPos = 0;
                        experience = 0;
                    } else {
                        experience = cursorPos / columns;
                    }
                    break;
                default:
                    return;
            }
            dirty2 = true;
            return;
        } else if (k == 32) {
            switch (menuState) {
                case 0:
                    if (++gaugeFrame > 4) gaugeFrame = 0;
                    if (muted) {
                        updateLabel();
                        muted = false;
                    }
                    return;
                case 1:
                    if (actionType == 5) {
                        do {
                            if (++cameraY > enemyCount - 1) cameraY = 0;
                        } while (isDisabled(enemies2[cameraY])
                                || !((Layer) enemies2[cameraY].sprite).isVisible());
                    } else if (actionType == 1 || actionType == 3) {
                        if (++cameraY > allyCount - 1) cameraY = 0;
                    } else if (actionType == 7) {
                        cameraY = actorIndex;
                    }
                    updateLabel();
                    return;
                case 2:
                    itemIndex++;
                    if (itemIndex > mapHeight - 1) {
                        itemIndex = mapHeight - 1;
                        gridRow = gridRows - 1;
                    } else {
                        gridRow = itemIndex / columnCount;
                    }
                    break;
                case 3:
                    cursorPos++;
                    if (cursorPos > health - 1) {
                        cursorPos = health - 1;
                        experience = coins - 1;
                    } else {
                        experience = cursorPos / columns;
                    }
                    break;
                default:
                    return;
            }
            dirty2 = true;
            return;
        } else if (k == 256 || k == -6) {
            // gameState keeps the menu that opened target selection, so cancel there goes back to
            // it.
            gameState = menuState;
            switch (menuState) {
                case 0:
                    switch (gaugeFrame) {
                        case 0:
                            // This picks the first enabled, visible enemy. At least one must
                            // exist, or the index runs past the array.
                            for (cameraY = 0; isDisabled(enemies2[cameraY])
                                    || !((Layer) enemies2[cameraY].sprite).isVisible(); cameraY++) {
                                // skip dead or hidden enemies
                            }
                            actionType = 5;
                            menuState = 1;
                            updateLabel();
                            return;
                        case 1:
                            menuState = 2;
                            dirty2 = true;
                            actionPhase = 2;
                            loadMonsterEntries(actorIndex);
                            if (effects.size() > 0) updateLabel();
                            return;
                        case 2:
                            menuState = 3;
                            dirty2 = true;
                            actionPhase = 3;
                            refreshItemList();
                            if (enemies.size() > 0) updateLabel();
                            return;
                        case 3:
                            muted = true;
                            // While dirty3 is set, this only shows the text and leaves muted on.
                            // No commands are issued.
                            if (dirty3) {
                                try {
                                    statusText = Labels.getCompleteText();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                                return;
                            }
                            muted = true;
                            allSlotsReady = BattleRules.allSlotsReady(actorArray, enemies2);
                            for (int i = 0; i < allyCount; i++) {
                                actorArray[i].hasTeamBonus = 3;
                            }
                            setPhase((byte) 2);
                            return;
                        case 4:
                            // Every ally gets a basic attack on target 0. In mode 2, the cancel
                            // key clears autoBattle.
                            autoBattle = true;
                            for (int i = 0; i < allyCount; i++) {
                                actorArray[i].hasTeamBonus = 0;
                                actorArray[i].actionId = actorArray[i].stats.attackId;
                                actorArray[i].target = 0;
                            }
                            setPhase((byte) 2);
                            return;
                    }
                    return;
                case 1:
                    Actor currentActor = actorArray[actorIndex];
                    // hasTeamBonus on the actor records the chosen command: 0 attack, 1 skill, 2
                    // item, 3 from command 3.
                    currentActor.hasTeamBonus = (byte) gaugeFrame;
                    currentActor.target = cameraY;
                    if (currentActor.hasTeamBonus == 2) {
                        // An item with hasTeamBonus 1 needs a target that is not disabled. One
                        // with 3 needs a disabled target.
                        if (heldReward.hasTeamBonus == 1) {
                            if (isDisabled(actorArray[cameraY])) {
                                statusText = Labels.getDeniedText();
                                // The denied choice stays in target selection, but gameState now
                                // points at the item list (3), or the skill list (2) further down,
                                // so cancel returns there.
                                gameState = 3;
                                return;
                            }
                        } else if (heldReward.hasTeamBonus == 3
                                && !isDisabled(actorArray[cameraY])) {
                            statusText = Labels.getDeniedText();
                            gameState = 3;
                            return;
                        }
                    } else if (currentActor.hasTeamBonus == 1) {
                        if (itemData.targetType == 1) {
                            if (isDisabled(actorArray[cameraY])) {
                                statusText = Labels.getDeniedText();
                                gameState = 2;
                                return;
                            }
                        } else if (itemData.targetType == 3) {
                            if (!isDisabled(actorArray[cameraY])) {
                                statusText = Labels.getDeniedText();
                                gameState = 2;
                                return;
                            }
                        } else if (itemData.targetType == 7) {
                            // Skills with targetType 7 always target the user, whatever the cursor
                            // shows.
                            cameraY = actorIndex;
                            currentActor.target = cameraY;
                            if (isDisabled(actorArray[cameraY])) {
                                statusText = Labels.getDeniedText();
                                gameState = 2;
                                return;
                            }
                        }
                    }
                    if (currentActor.hasTeamBonus == 2) {
                        // The item leaves the inventory as soon as it is chosen. Cancelling back
                        // to this ally from the command row adds it again.
                        inventory.removeItem(heldReward.id, 1);
                        currentActor.actionId = heldReward.id;
                        heldReward = null;
                    } else if (currentActor.hasTeamBonus == 0) {
                        currentActor.actionId = currentActor.stats.attackId;
                    } else if (currentActor.hasTeamBonus == 1) {
                        currentActor.actionId = itemData.id;
                        itemData = null;
                    }
                    // Moves to the next ally that is present and not disabled. After the last
                    // ally, the turn is handed to phase 2 instead of advancing.
                    do {
                        menuState = 0;
                        if (actorIndex == allyCount - 1) {
                            setPhase((byte) 2);
                            break;
                        }
                        actorIndex++;
                    } while (!isActive(actorArray[actorIndex])
                            || isDisabled(actorArray[actorIndex]));
                    updateLabel();
                    gaugeFrame = 0;
                    dirty2 = true;
                    actionPhase = menuState;
                    return;
                case 2:
                    if (effects.size() > 0) {
                        selectCurrentMonster();
                        // A skill whose cost exceeds the actor's mp is ignored without any
                        // message.
                        if (actorArray[actorIndex].stats.mp >= itemData.cost) {
                            cameraY = 0;
                            if (actionType == 5) {
                                while (isDisabled(enemies2[cameraY])
                                        || !((Layer) enemies2[cameraY].sprite).isVisible()) {
                                    cameraY++;
                                }
                            }
                            menuState = 1;
                            updateLabel();
                            return;
                        }
                        return;
                    }
                    return;
                case 3:
                    if (enemies.size() > 0) {
                        boolean canUse = true;
                        ListItem entry = (ListItem) enemies.elementAt(cursorPos);
                        // excludedIds lists actor stat ids that may not use this item.
                        if (entry.excludedIds != null) {
                            for (int i = 0; i < entry.excludedIds.length; i++) {
                                if (entry.excludedIds[i] == actorArray[actorIndex].stats.id) {
                                    canUse = false;
                                    break;
                                }
                            }
                        }
                        if (canUse) {
                            selectCurrentItem();
                            cameraY = 0;
                            if (actionType == 5) {
                                while (isDisabled(enemies2[cameraY])
                                        || !((Layer) enemies2[cameraY].sprite).isVisible()) {
                                    cameraY++;
                                }
                            }
                            menuState = 1;
                            updateLabel();
                            dirty2 = true;
                            actionPhase = 0;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else if (k == -7 || k == 2048) {
            switch (menuState) {
                case 0:
                    // Cancel on the command row steps back one ally. If that ally is absent or
                    // disabled, the index is restored and no further step is tried.
                    if (actorIndex > 0) {
                        actorIndex--;
                        if (!isActive(actorArray[actorIndex])
                                || isDisabled(actorArray[actorIndex])) {
                            actorIndex++;
                        } else if (actorArray[actorIndex].hasTeamBonus == 2) {
                            // Returns the item taken when this ally chose the item command, so the
                            // inventory count is kept.
                            inventory.addItem(
                                    RPGMIDlet.instance.database.getItem(
                                            actorArray[actorIndex].actionId).id,
                                    1);
                        }
                    }
                    updateLabel();
                    return;
                case 1:
                    // Goes back to the menu saved in gameState when target selection opened.
                    menuState = gameState;
                    break;
                case 2:
                case 3:
                    menuState = 0;
                    break;
                default:
                    return;
            }
            dirty2 = true;
            actionPhase = menuState;
            updateLabel();
        }
    }

    /**
     * State 2 counts as disabled: such actors are skipped as actors and as enemy targets.
     */
    private static boolean isDisabled(Actor actor) {
        return actor.state == 2;
    }

    /**
     * A null slot or an actor not present cannot take a turn.
     */
    private static boolean isActive(Actor actor) {
        if (actor == null)
            return false;
        if (!actor.present)
            return false;
        return true;
    }

    public final void updateState() {
        switch (mode) {
            case 1:
                tickTimer();
                break;
            case 2:
                tickTimer();
                updateAction();
                break;
            case 3:
                break;
            case 4: // end the battle after a short delay
                // exitTimer counts frames, so the battle ends after 41 frames, at least 1.3 s with
                // the 33 ms sleep.
                if (++exitTimer > 40) {
                    endBattle();
                    System.gc();
                }
                break;
        }
    }

    public final void gameLoop() {
        // The stage loop runs without sleeping until mode leaves 0.
        while (mode == 0) {
            runStage();
            drawOverlay();
            gameCanvas.flushGraphics();
        }
        while (!dirty) {
            try {
                switch (mode) {
                    case 1:
                    case 2:
                    case 3:
                        render();
                        break;
                    case 4:
                        renderFrame();
                        break;
                }
                updateState();
                processKeys();
                gameCanvas.flushGraphics();
                Thread.sleep(33);
            } catch (Exception exception) {
                System.err.println("run err!");
                exception.printStackTrace();
            }
        }
        // Restores a full-screen clip so later drawing is not cut to the last clip.
        graphics.setClip(0, 0, Screen.width, Screen.height);
    }

}
