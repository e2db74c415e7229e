package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BattleCanvas extends Canvas implements GameConstants, Runnable {

    public static BattleCanvas instance;
    public boolean active;
    public int[] config;
    public int[] configExtra;
    public int state;
    public byte phase;
    public byte commandIndex;
    public byte actionStep;
    public Vector skillList;
    public Vector skillCosts;
    public Vector itemList;
    public boolean panelDirty;
    public byte panelMode;
    public int partyCount;
    public int enemyCount;
    public int turnCounter;
    public Actor[] party;
    public Actor[] enemies;
    public Actor currentActor;
    public Sprite background;
    public Sprite bulletSprite;
    public Sprite cursorSprite;
    public Sprite sceneSprite;
    public Sprite secondGaugeSprite;
    public Sprite fontSprite;
    public Sprite bannerSprite;
    public Sprite frameIcon;
    public Sprite auxSprite;
    public Sprite battleBarSprite;
    public Sprite iconSprite;
    public Sprite menuBackground;
    public Sprite gemSprite;
    public Sprite flameSprite;
    public Sprite itemIconSprite;
    public Sprite dropSprite;
    public Sprite arrowSprite;
    public Sprite effectSprite;
    public Sprite attackSprite;
    public Sprite[] skillSprites;
    public int effectFrame;
    public int commandCursor;
    public int activeMember;
    public int targetIndex;
    public int targetMode;
    public int effectType;
    public String labelText;
    public long messageStart;
    public long messageNow;
    public int[] highlightRgb;
    public int highlightWidth;
    public int highlightHeight;
    public int[] gaugeRgb;
    public int gaugeWidth;
    public int gaugeHeight;
    public int skillCursor;
    public int skillsPerPage;
    public int skillPage;
    public int skillPageCount;
    public int itemCursor;
    public int itemsPerPage;
    public int itemPage;
    public int itemPageCount;
    public int effectIndex;
    public int[][] effectTable;
    public int actionCount;
    public boolean[] fading;
    public boolean[] hitFlags;
    public boolean[] usesSecondary;
    public boolean[] overlayFlags;
    public boolean showLabel;
    public int[][] popupValues;
    public int[][] popupExtras;
    public boolean showPopups;
    public boolean showOverlays;
    public int popupCount;
    public int[][] enemyRgb;
    public int frameCount;
    public int messageIndex;
    public Vector messages;
    public int bobOffset;
    public int statusTick;
    public Graphics screen;
    public int stripeHeight;
    public int transitionMode;
    public int[] snapshotRgb;
    public int snapshotWidth;
    public int snapshotHeight;
    public int transitionTick;
    public int columns;
    public int visibleChars;
    public int charWidth;
    public int scrollStart;
    public long lastScrollTime;
    public long now;
    public int scrollOffset;
    public int lastSelection;
    private int tick;

    /**
     * labelText is left unchanged for an unknown command or target mode, or for an empty list, so
     * the previous text stays on screen.
     */
    private void updateLabel() {
        String str;
        switch (commandIndex) {
            case 0:
                str = party[activeMember].template.name + Labels.nameSuffix();
                break;
            case 1:
                switch (targetMode) {
                    case 1:
                    case 3:
                        str = Labels.targetPrefix() + party[targetIndex].template.name;
                        break;
                    case 2:
                    case 4:
                        str = Labels.allPartyLabel();
                        break;
                    case 5:
                        str = enemies[targetIndex].template.name;
                        break;
                    case 6:
                        str = Labels.allEnemiesLabel();
                        break;
                    case 7:
                        str = Labels.targetPrefix() + party[activeMember].template.name;
                        break;
                    default:
                        return;
                }

                break;
            case 2:
                if (itemList.size() <= 0) {
                    return;
                }
                // The item list is shown newest first, so itemCursor 0 is the last element of
                // itemList. With 5 items, cursor 1 reads element 3.
                str = ((ItemData) itemList.elementAt(itemList.size() - 1 - itemCursor)).description;
                break;
            case 3:
                if (skillList.size() <= 0) {
                    return;
                }
                str = ((ListItem) skillList.elementAt(skillCursor)).description;
                break;
            default:
                return;
        }

        labelText = str;
    }

    private void drawStripes() {
        if (transitionMode != 1) {
            if (transitionMode == 2) {
                screen.setColor(0);

                // 22 stripes spaced 10 px apart cover 220 px of height. Each stripe is
                // stripeHeight tall, so the screen closes to black as stripeHeight nears 10. Mode
                // 1 draws nothing here.
                for (int i = 0; i < 22; ++i) {
                    screen.fillRect(GameConstants.SCREEN_X, GameConstants.SCREEN_Y + i * 10, 176, stripeHeight * 1);
                }
            }
        }
    }

    /**
     * Draw order is paint order: later calls cover earlier ones. Effects therefore sit above units
     * and the label, and the progress overlay is on top of everything.
     */
    public final void render() {
        drawBackground();
        drawUnits();
        drawEnemies();
        drawGauge();
        drawLabel();
        drawCursor();
        drawEffects();
        // The lower panel is painted only when panelDirty is set, and the flag is cleared
        // afterwards. Anything that changes the panel must set it again.
        if (panelDirty) {
            iconSprite.setPosition(GameConstants.PANEL_X, GameConstants.PANEL_Y);
            iconSprite.paint(screen);
            switch (panelMode) {
                case 0:
                    for (int i = 0; i < partyCount; ++i) {
                        drawUnitPanel(i);
                    }
                    break;
                case 2:
                    // drawLabel has already run this frame, so text set here appears from the next
                    // frame.
                    updateLabel();
                    drawShopPanel();
                    break;
                case 3:
                    updateLabel();
                    drawSkillList(screen, skillList, flameSprite, skillCursor, skillPage, skillsPerPage, skillPageCount, columns, 88, 19);
                    break;
                default:
                    break;
            }

            panelDirty = false;
        }

        if (Globals.progress != null) {
            Globals.progress.draw(0, 20, 176, 100, 50, screen, 0, 0, false);
        }
    }

    private void renderTransition() {
        // For the first 8 ticks the live scene is drawn. After that the saved snapshot is redrawn
        // only on every third tick.
        if (transitionTick > 8) {
            if (transitionTick % 3 == 0) {
                screen.drawRGB(snapshotRgb, 0, snapshotWidth, GameConstants.SCREEN_X, GameConstants.SCREEN_Y, snapshotWidth, snapshotHeight, true);
            }
        } else {
            render();
        }
    }

    private void drawCursor() {
        if (phase == 1) {
            switch (commandIndex) {
                case 0:
                    drawCursorAt(party[activeMember].sprite, false, 0, 0);
                    break;
                case 1:
                    drawCursorAt(party[activeMember].sprite, true, 0, 0);
                    // Party targets get the cursor shifted 5 px left and 5 px up. Enemy targets
                    // get it 15 px up.
                    switch (targetMode) {
                        case 1:
                        case 3:
                            drawCursorAt(party[targetIndex].sprite, false, -5, 5);
                            break;
                        case 2:
                        case 4:
                            for (int i = 0; i < partyCount; ++i) {
                                drawCursorAt(party[i].sprite, false, -5, 5);
                            }
                            break;
                        case 5:
                            drawCursorAt(enemies[targetIndex].sprite, false, 0, 15);
                            break;
                        case 6:
                            for (int i = 0; i < enemyCount; ++i) {
                                // The all-enemies cursor skips defeated or hidden enemies,
                                // matching the status-icon pass in drawEnemies.
                                if (!isDefeated(enemies[i]) && enemies[i].sprite.isVisible()) {
                                    drawCursorAt(enemies[i].sprite, false, 0, 15);
                                }
                            }
                            break;
                        case 7:
                            drawCursorAt(party[activeMember].sprite, false, -5, 5);
                            break;
                        default:
                            break;
                    }

                    // Returning here keeps target selection from also reaching the cases for
                    // commands 2 and 3.
                    return;
                case 2:
                case 3:
                    drawCursorAt(party[activeMember].sprite, false, 0, 0);
                    break;
                default:
                    break;
            }

        }
    }

    private void drawCursorAt(Sprite sprite, boolean selected, int offsetX, int offsetY) {
        // This centres the cursor over the sprite. For a 32 px sprite and a 16 px cursor, x is the
        // sprite's x + 8 + offsetX.
        int x = sprite.getX() + (sprite.getWidth() - cursorSprite.getWidth()) / 2 + offsetX;
        // A positive offsetY moves the cursor up.
        int y = sprite.getY() - offsetY;
        // Frame 1 marks the member who is acting while a target is chosen. Frame 0 marks plain
        // selection.
        cursorSprite.setFrame(selected ? 1 : 0);
        cursorSprite.setPosition(x, y);
        cursorSprite.paint(screen);
    }

    public final void drawBackground() {
        sceneSprite.paint(screen);
    }

    private void drawLabel() {
        if (phase == 1) {
            drawMenuBackground();
            screen.setColor(16777215);
            switch (commandIndex) {
                case 0:
                case 1:
                    screen.drawString(labelText, GameConstants.MENU_LAYOUT[2], GameConstants.MENU_LAYOUT[3], 17);
                    break;
                case 2:
                case 3:
                    int length = labelText.length();
                    if (length <= visibleChars) {
                        screen.drawString(labelText, GameConstants.MENU_LAYOUT[2], GameConstants.MENU_LAYOUT[3], 17);
                    } else if (length - scrollStart >= visibleChars) {
                        // Anchor 20 is TOP|LEFT, because scrolling text needs a fixed left edge.
                        // Text that fits uses 17, TOP|HCENTER, and is centred.
                        screen.drawSubstring(labelText, scrollStart, visibleChars - scrollOffset, GameConstants.MENU_LAYOUT[2] - 80 + scrollOffset * charWidth, GameConstants.MENU_LAYOUT[3], 20);
                    } else if (scrollStart < length) {
                        screen.drawSubstring(labelText, scrollStart, length - scrollStart - scrollOffset, GameConstants.MENU_LAYOUT[2] - 80 + scrollOffset * charWidth, GameConstants.MENU_LAYOUT[3], 20);
                    }

                    // the scroll pauses longer before it starts from the beginning
                    now = millis();
                    // The step delay is 300 ms, plus 1700 ms only when the text is at its very
                    // start (scrollStart 0 and scrollOffset 0), for a 2000 ms pause before it
                    // moves.
                    if (now - lastScrollTime > 300 + (scrollStart == 0 ? (scrollOffset == 0 ? 1700 : 0) : 0)) {
                        lastScrollTime = now;
                        // scrollOffset counts down first, sliding the text left in whole character
                        // widths. Only when it reaches 0 does scrollStart advance and drop
                        // characters off the left.
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                            ++scrollStart;
                        }

                        // Going 3 steps past the end leaves a short blank gap. Resetting
                        // scrollOffset to visibleChars - 1 then brings the text back in from the
                        // right edge.
                        if (scrollStart >= length + 3) {
                            scrollStart = 0;
                            scrollOffset = visibleChars - 1;
                        }
                    }
                    break;
                default:
                    break;
            }

        } else {
            String text;
            if (phase == 2) {
                if (actionStep == 2) {
                    if (currentActor.actionKind == 0) {
                        // For actionKind 0 the label also needs showLabel. For every kind it
                        // appears only once effectFrame is above 1.
                        if (!showLabel || effectFrame <= 1) {
                            return;
                        }

                        drawMenuBackground();
                        screen.setColor(16764057);
                        text = labelText;
                    } else if (currentActor.actionKind == 1) {
                        if (effectFrame <= 1) {
                            return;
                        }

                        drawMenuBackground();
                        screen.setColor(16776960);
                        text = labelText;
                    } else {
                        if (currentActor.actionKind != 2 || effectFrame <= 1) {
                            return;
                        }

                        drawMenuBackground();
                        screen.setColor(16776960);
                        text = labelText;
                    }
                } else {
                    // The result message shows only for the first 500 ms after messageStart.
                    if (actionStep != 5 || messageNow - messageStart >= 500L) {
                        return;
                    }

                    drawMenuBackground();
                    screen.setColor(16777215);
                    text = labelText;
                }
            } else {
                if (phase != 3 && phase != 4) {
                    return;
                }

                drawMenuBackground();
                screen.setColor(16777215);
                // The menu background is drawn even when no message is left to show.
                if (messages.size() <= 0 || messageIndex >= messages.size()) {
                    return;
                }

                text = (String) messages.elementAt(messageIndex);
            }

            screen.drawString(text, GameConstants.MENU_LAYOUT[2], GameConstants.MENU_LAYOUT[3], 17);
        }

    }

    public final void drawMenuBackground() {
        menuBackground.setPosition(GameConstants.MENU_LAYOUT[0], GameConstants.MENU_LAYOUT[1]);
        menuBackground.paint(screen);
    }

    public final void drawUnits() {
        for (int k = 0; k < partyCount; ++k) {
            // Only animating members advance a frame, but every member is painted every frame.
            if (isAnimating(party[k])) {
                party[k].sprite.nextFrame();
            }

            party[k].sprite.paint(screen);
        }

    }

    public final void drawEnemies() {
        int i2;
        for (i2 = 0; i2 < enemyCount; ++i2) {
            enemies[i2].sprite.paint(screen);
        }

        // The icons are a second pass so every enemy is painted before any icon, and no enemy can
        // cover another's icon.
        for (i2 = 0; i2 < enemyCount; ++i2) {
            if (!isDefeated(enemies[i2]) && enemies[i2].sprite.isVisible()) {
                Vector effects = enemies[i2].effects;
                if (effects != null && effects.size() > 0) {
                    // One status icon is shown at a time, cycling through the list with
                    // statusTick.
                    Effect effect = (Effect) effects.elementAt(statusTick % effects.size());
                    if (effect != null && effect.iconFrame >= 0) {
                        dropSprite.setFrame(effect.iconFrame);
                        // The icon height is baseY + (height / 2 + bobOffset) / 4. With height 40
                        // and bobOffset 4 that is baseY + 6.
                        dropSprite.setPosition(enemies[i2].sprite.getX(), enemies[i2].baseY + (enemies[i2].height / 2 + bobOffset) / 4);
                        dropSprite.paint(screen);
                    }
                }
            }
        }

    }

    public final void drawGauge() {
        background.setPosition(GameConstants.GAUGE_LAYOUT[0], GameConstants.GAUGE_LAYOUT[1]);
        background.paint(screen);
        if (phase == 2) {
            screen.drawRGB(gaugeRgb, 0, gaugeWidth, GameConstants.GAUGE_LAYOUT[4], GameConstants.GAUGE_LAYOUT[5], gaugeWidth, gaugeHeight, true);
        } else if (phase == 1) {
            bulletSprite.setFrame(commandCursor);
            // Command slots are 31 px apart, and the bullet frame equals the command index.
            bulletSprite.setPosition(GameConstants.GAUGE_LAYOUT[2] + commandCursor * 31, GameConstants.GAUGE_LAYOUT[3]);
            bulletSprite.paint(screen);
        }

    }

    private void drawUnitPanel(int index) {
        // index is which party member is being drawn

        party[index].refresh();
        MonsterTemplate actor = party[index].template;
        // Each party member has a 60 px column; member 2 starts 120 px right of the layout origin.
        int k2 = index * 60;
        party[index].portrait = loadSprite(party[index].portrait, "", actor.portraitId, 54, 18);
        // The portrait frame order does not follow actionType: 1 uses frame 2, 2 uses 3, and 3
        // uses 1. Other values keep the last frame set.
        switch (party[index].actionType) {
            case 0:
                party[index].portrait.setFrame(0);
                break;
            case 1:
                party[index].portrait.setFrame(2);
                break;
            case 2:
                party[index].portrait.setFrame(3);
                break;
            case 3:
                party[index].portrait.setFrame(1);
                break;
            default:
                break;
        }

        party[index].portrait.setPosition(GameConstants.UNIT_LAYOUT[0] + k2, GameConstants.UNIT_LAYOUT[1]);
        party[index].portrait.paint(screen);
        battleBarSprite.setPosition(GameConstants.UNIT_LAYOUT[2] + k2, GameConstants.UNIT_LAYOUT[3]);
        battleBarSprite.paint(screen);
        paintNumber(screen, frameIcon, actor.health, GameConstants.UNIT_LAYOUT[4] + k2, GameConstants.UNIT_LAYOUT[5], -1, 24);
        drawBar(screen, fontSprite, actor.health, party[index].currentHealth(), GameConstants.UNIT_LAYOUT[8] + k2, GameConstants.UNIT_LAYOUT[9], 33);
        paintNumber(screen, frameIcon, actor.points, GameConstants.UNIT_LAYOUT[10] + k2, GameConstants.UNIT_LAYOUT[11], -1, 24);
        drawBar(screen, secondGaugeSprite, actor.points, party[index].currentPoints(), GameConstants.UNIT_LAYOUT[14] + k2, GameConstants.UNIT_LAYOUT[15], 33);
        Vector effects = party[index].effects;
        if (effects != null) {

            for (int i2 = 0; i2 < effects.size(); ++i2) {
                Effect effect = (Effect) effects.elementAt(i2);
                if (effect != null && effect.iconFrame >= 0) {
                    dropSprite.setFrame(effect.iconFrame);
                    // Effect icons advance by half an icon width, so they overlap.
                    dropSprite.setPosition(GameConstants.UNIT_LAYOUT[0] + k2 + i2 * dropSprite.getWidth() / 2, GameConstants.UNIT_LAYOUT[1]);
                    dropSprite.paint(screen);
                }
            }
        }

    }

    private void drawShopPanel() {
        iconSprite.setPosition(GameConstants.PANEL_X, GameConstants.PANEL_Y);
        iconSprite.paint(screen);
        gemSprite.setPosition(GameConstants.SHOP_X, GameConstants.SHOP_Y);
        gemSprite.paint(screen);
        if (itemList.size() > 0) {
            drawItemList(screen, itemList, itemIconSprite, itemCursor, itemPage, itemsPerPage, itemPageCount, columns, 88, 19);
        }

    }

    private void drawItemList(Graphics g, Vector items, Sprite icon, int select, int page, int itemsPerPage, int totalPages, int columns, int itemWidth, int itemHeight) {
        if (items.size() > 0) {
            int maxIndex;
            if (page == totalPages - 1) {
                // The last page holds only the remainder. With 7 items and 3 per page, page 2
                // shows 1 item; with 6 items it shows a full 3.
                if (items.size() % itemsPerPage != 0) {
                    maxIndex = items.size() % itemsPerPage;
                } else {
                    maxIndex = itemsPerPage;
                }
            } else {
                maxIndex = itemsPerPage;
            }

            for (int i = 0; i < maxIndex; ++i) {
                int itemIndex = page * itemsPerPage + i;
                // The same reversed indexing as in updateLabel: itemIndex 0 is the last element,
                // so the cursor and the description stay in step.
                ItemData itemData = (ItemData) items.elementAt(items.size() - 1 - itemIndex);
                int col = i % columns;
                int row = i / columns;
                g.setColor(16777215);
                if (select == itemIndex) {
                    g.drawRGB(highlightRgb, 0, highlightWidth, GameConstants.LIST_LAYOUT[0] + col * itemWidth, GameConstants.LIST_LAYOUT[1] + row * itemHeight, highlightWidth, highlightHeight, true);
                    paintNumber(g, bannerSprite, itemData.cost, GameConstants.LIST_LAYOUT[6], GameConstants.LIST_LAYOUT[7], -1, 24);
                    g.setColor(16763955);
                    // Changing the selection restarts the scroll, so a new description starts from
                    // its first character. lastSelection is shared by the item and skill lists.
                    if (lastSelection != select) {
                        lastSelection = select;
                        scrollStart = 0;
                        scrollOffset = 0;
                    }
                }

                icon.setFrame(((ItemData) items.elementAt(items.size() - 1 - itemIndex)).iconFrame);
                icon.setPosition(GameConstants.LIST_LAYOUT[2] + col * itemWidth, GameConstants.LIST_LAYOUT[3] + row * itemHeight);
                icon.paint(g);
                // This runs after the highlight colour is set, so an item the member cannot afford
                // is grey even when selected.
                if (party[activeMember].template.points < itemData.cost) {
                    g.setColor(6710886);
                }

                g.drawString(((ItemData) items.elementAt(items.size() - 1 - itemIndex)).name, GameConstants.LIST_LAYOUT[4] + col * itemWidth, GameConstants.LIST_LAYOUT[5] + row * itemHeight, 20);
            }

            if (page > 0) {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(GameConstants.ARROW_LAYOUT[0], GameConstants.ARROW_LAYOUT[1]);
                arrowSprite.paint(g);
            }

            if (page < totalPages - 1) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(GameConstants.ARROW_LAYOUT[2], GameConstants.ARROW_LAYOUT[3]);
                arrowSprite.paint(g);
            }
        }

    }

    private void drawSkillList(Graphics g, Vector vector, Sprite sprite, int select, int page, int perPage, int totalPages, int columns, int itemWidth, int itemHeight) {
        int count;
        if (vector.size() > 0) {
            if (page == totalPages - 1) {
                // Same rule as in drawItemList: a partial last page shows size % perPage entries,
                // and an exact fit shows a full page.
                count = vector.size() % perPage != 0 ? vector.size() % perPage : perPage;
            } else {
                count = perPage;
            }

            for (int slot = 0; slot < count; ++slot) {
                int index = page * perPage + slot;
                int col = slot % columns;
                int row = slot / columns;
                g.setColor(16777215);
                if (select == index) {
                    g.drawRGB(highlightRgb, 0, highlightWidth, GameConstants.LIST_LAYOUT[0] + col * itemWidth, GameConstants.LIST_LAYOUT[1] + row * itemHeight, highlightWidth, highlightHeight, true);
                    g.setColor(16763955);
                    if (lastSelection != select) {
                        lastSelection = select;
                        scrollStart = 0;
                        scrollOffset = 0;
                    }
                }

                ListItem listItem = (ListItem) vector.elementAt(index);

                if (listItem.restrictedIds != null) {
                    for (int j3 = 0; j3 < listItem.restrictedIds.length; ++j3) {
                        // A skill whose restrictedIds contains the active member's id is drawn
                        // greyed. This overrides the highlight colour for the selected entry too.
                        if (listItem.restrictedIds[j3] == party[activeMember].template.id) {
                            g.setColor(11316396);
                            break;
                        }
                    }
                }

                sprite.setFrame(listItem.iconFrame);
                sprite.setPosition(GameConstants.LIST_LAYOUT[2] + col * itemWidth, GameConstants.LIST_LAYOUT[3] + row * itemHeight);
                sprite.paint(g);
                g.drawString(listItem.name, GameConstants.LIST_LAYOUT[4] + col * itemWidth, GameConstants.LIST_LAYOUT[5] + row * itemHeight, 20);
                // skillCosts must hold an Integer at the same index as each entry of skillList, or
                // the cast fails.
                int cost = (Integer) skillCosts.elementAt(index);
                // A single-column layout pushes the cost 20 px further right.
                paintNumber(g, frameIcon, cost, GameConstants.LIST_LAYOUT[8] + col * itemWidth + (columns == 1 ? 20 : 0), GameConstants.LIST_LAYOUT[9] + row * itemHeight, -1, 24);
            }

            if (page > 0) {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(GameConstants.ARROW_LAYOUT[0], GameConstants.ARROW_LAYOUT[1]);
                arrowSprite.paint(g);
            }

            if (page < totalPages - 1) {
                arrowSprite.setFrame(1);
                arrowSprite.setPosition(GameConstants.ARROW_LAYOUT[2], GameConstants.ARROW_LAYOUT[3]);
                arrowSprite.paint(g);
            }
        }

    }

    private void drawEffects() {
        if (phase == 2) {
            if (effectType == 0) {
                if (effectFrame > 0) {
                    EffectManager.getInstance().draw(screen, effectFrame, effectTable[effectIndex][1], currentActor.effectValue, party, enemies, attackSprite, effectSprite, enemyRgb, hitFlags);
                }
            } else if (effectType == 1 && effectFrame > 0) {
                EffectManager.getInstance().draw(screen, effectFrame, effectTable[effectIndex][1], currentActor.effectValue, party, enemies, skillSprites, effectSprite, enemyRgb, hitFlags);
            }

            int i2;
            if (showPopups) {
                for (i2 = 0; i2 < popupCount; ++i2) {
                    if (usesSecondary[i2]) {
                        drawPopupPair(popupValues[i2], popupExtras[i2]);
                    } else {
                        drawPopup(popupValues[i2]);
                    }
                }
            }

            if (showOverlays) {
                // Overlays are drawn after all popups, so they sit above every popup. popupCount
                // bounds both arrays.
                for (i2 = 0; i2 < popupCount; ++i2) {
                    if (overlayFlags[i2]) {
                        drawOverlay(popupValues[i2]);
                    }
                }
            }

            for (i2 = 0; i2 < enemyCount; ++i2) {
                if (fading[i2] && enemyRgb[i2] != null) {
                    // fade is applied to the stored pixels every frame, so the effect builds up
                    // frame by frame rather than staying at a fixed level.
                    enemyRgb[i2] = fade(enemyRgb[i2], 50);
                    screen.drawRGB(enemyRgb[i2], 0, enemies[i2].sprite.getWidth(), enemies[i2].sprite.getX(), enemies[i2].sprite.getY(), enemies[i2].sprite.getWidth(), enemies[i2].sprite.getHeight(), true);
                }
            }

        }
    }


}
