/*
 * Draws one battle frame on a 240x320 screen and runs the level scripting that goes with it.
 * render shifts scrollX/scrollY after the player tank's direction and paints terrain, tank,
 * enemies, turret, trees and effects. It then paints the HUD (enemy bar, gauge, scrolling hint
 * text) and the road, bridge or river layer, runs the per-level triggers that write
 * canvas.screenState, and draws the radar last. LevelData, PlayerTank and Enemies are each built
 * with a reference to this renderer, while the canvas holds the images, flags and timers read and
 * written every frame. loadImages must have filled the canvas image slots before render, which
 * reads the bar and gauge images without a null check, and renderLayers repaints only the scene
 * layers.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleRenderer {
    BattleCanvas canvas;

    LevelData level;

    PlayerTank playerTank;

    Enemies enemies;

    Random random;

    /**
     * Left edge of the view in map pixels; a screen x is a map x minus scrollX, as the edge tests
     * in render use it.
     */
    public short scrollX = 0;

    /**
     * Top edge of the view in map pixels; a screen y is a map y minus scrollY.
     */
    public short scrollY = 0;

    /**
     * Route flag for level 4: level 2's exit zone sets it true after an attack choice and false
     * otherwise, and level 4 uses it to pick hint text, rescue zone and pickup state.
     */
    public boolean altMode = false;

    /**
     * Set once level 3 reaches eight kills; afterwards downward scrolling stops on level 3 and the
     * second-phase triggers apply.
     */
    public boolean stage3Started = false;

    /**
     * Each component receives this renderer so it can reach back to it; the canvas itself is only
     * stored.
     */
    public BattleRenderer(BattleCanvas canvas) {
        this.canvas = canvas;
        this.level = new LevelData(this);
        this.playerTank = new PlayerTank(this);
        this.enemies = new Enemies(this);
        this.random = new Random();
    }

    /**
     * Scroll moves only while the tank sits within an edge margin of the 240x320 screen and the
     * step does not pass the map border; in every other case both scroll values go back to what
     * they were before this frame.
     */
    public final void render(Graphics graphics) {
        short oldScrollX = this.scrollX;
        short oldScrollY = this.scrollY;
        // The view moves first, by the tank's current speed, and PlayerTank.update runs later in
        // the frame; the signs show direction 1 is up, 2 down, 3 left and 4 right.
        if (this.playerTank.direction == 1 ) {
            this.scrollY = (short)(this.scrollY - this.playerTank.speedV);
        } else if (this.playerTank.direction == 2 ) {
            this.scrollY = (short)(this.scrollY + this.playerTank.speedV);
        } else if (this.playerTank.direction == 3 ) {
            this.scrollX = (short)(this.scrollX - this.playerTank.speedH);
        } else if (this.playerTank.direction == 4 ) {
            this.scrollX = (short)(this.scrollX + this.playerTank.speedH);
        }
        boolean nearEdge = false;
        // Example for direction 1: tank y 300, scrollY 200 and speedV 4 give scrollY 196 and a
        // screen y of 104, inside the 120-pixel top margin, so the step stands unless scrollY went
        // below 0.
        if (this.playerTank.direction == 1 ) {
            nearEdge = ((this.playerTank.y - this.scrollY) <= 120) ? true : false;
        } else if (this.playerTank.direction == 2 ) {
            // In level 3's second phase the view never follows the tank downward.
            if (this.stage3Started == true && this.canvas.level == 3) {
                nearEdge = false;
            } else {
                // 38 is the tank height, so the test uses its bottom edge against screen row 200;
                // below, 36 is its width, tested against column 150.
                nearEdge = (((this.playerTank.y - this.scrollY) + 38) >= 200) ? true : false;
            }
        } else if (this.playerTank.direction == 3 ) {
            nearEdge = ((this.playerTank.x - this.scrollX) <= 90) ? true : false;
        } else if (this.playerTank.direction == 4 ) {
            nearEdge = (((this.playerTank.x - this.scrollX) + 36) >= 150) ? true : false;
        }
        if (nearEdge == true) {
            boolean atMapBorder = false;
            if (this.playerTank.direction == 1 ) {
                atMapBorder = (this.scrollY < 0) ? true : false;
            } else if (this.playerTank.direction == 2 ) {
                // The limit is map rows times tileSize minus the 320-pixel screen height, and for
                // direction 4 map columns times tileSize minus the 240-pixel width, so the view
                // stops at the map's far edge.
                atMapBorder = (this.scrollY > LevelData.mapSizes[this.canvas.level][0] * this.level.tileSize - 320) ? true : false;
            } else if (this.playerTank.direction == 3 ) {
                atMapBorder = (this.scrollX < 0) ? true : false;
            } else if (this.playerTank.direction == 4 ) {
                atMapBorder = (this.scrollX > LevelData.mapSizes[this.canvas.level][1] * this.level.tileSize - 240) ? true : false;
            }
            if (atMapBorder == true) {
                this.scrollX = oldScrollX;
                this.scrollY = oldScrollY;
            }
        } else {
            this.scrollX = oldScrollX;
            this.scrollY = oldScrollY;
        }
        // Paint order matters: terrain first, then the tank body and enemies, and the turret last
        // so no enemy sprite covers it. The tank moves only after the scroll for this frame is
        // settled.
        this.level.drawTerrain(graphics);
        this.playerTank.update();
        this.playerTank.drawTank(graphics);
        this.enemies.update();
        this.enemies.draw(graphics);
        this.playerTank.drawTurret(graphics);
        // The level 2 event fires only while the tank is above y 432; before the convoy is met it
        // pushes the tank down one pixel per frame until it leaves that band.
        if (this.canvas.level == 2 && this.canvas.ambushAsked == false && this.playerTank.y < 432) {
            if (this.canvas.convoyMet) {
                this.canvas.screenState = 30;
                this.canvas.ambushAsked = true;
            } else {
                this.canvas.screenState = 32;
                this.playerTank.y++;
            }
        }
        // Trees go over all vehicles, hiding them on levels 1, 2, 3, 5 and 6.
        if (this.canvas.level == 1 || this.canvas.level == 2 || this.canvas.level == 3 || this.canvas.level == 5 || this.canvas.level == 6)
            this.level.drawTrees(graphics);
        this.enemies.drawEffects(graphics);
        // Each hint stays up for 201 frames: its timer counts past 200, then resets to 0 and the
        // done flag ends the display.
        if (this.playerTank.supplyHintDone == false) {
            graphics.setColor(0);
            graphics.drawString("\u4f9b\u7ed9\u8f66\u51fb\u6bc1",  120,  160, 17);
            graphics.drawString("\u654c\u4eba\u5f00\u70ae\u6682\u505c",  120,  180, 17);
            this.enemies.supplyTimer++;
            if (this.enemies.supplyTimer > 200) {
                this.enemies.supplyTimer = 0;
                this.playerTank.supplyHintDone = true;
            }
        }
        if (this.playerTank.fuelHintDone == false) {
            graphics.setColor(0);
            graphics.drawString("\u71c3\u6599\u8f66\u51fb\u6bc1",  120,  160, 17);
            graphics.drawString("\u654c\u4eba\u884c\u52a8\u6682\u505c",  120,  180, 17);
            this.enemies.fuelTimer++;
            if (this.enemies.fuelTimer > 200) {
                this.enemies.fuelTimer = 0;
                this.playerTank.fuelHintDone = true;
            }
        }
        // Enemy bar: the red rectangle spans the full bar, and the clip reveals only the share of
        // the bar image for enemies still alive. Example: 10 entries, 3 marked killed, bar width
        // 50 gives 7*50/10 = 35 pixels of image over the red. killed must not be empty, since its
        // length is the divisor.
        graphics.drawImage(this.canvas.enemyBarImages[0], 7, 5, 20);
        int total = this.enemies.killed.length;
        int remaining = total;
        for (int n = 0; n < this.enemies.killed.length; n++) {
            if (this.enemies.killed[n] == 1)
                remaining--;
        }
        int barWidth = this.canvas.enemyBarImages[1].getWidth();
        int barHeight = this.canvas.enemyBarImages[1].getHeight();
        graphics.setColor(16711680);
        graphics.fillRect(17, 14, barWidth, barHeight);
        graphics.setClip(17, 14, remaining * barWidth / total, barHeight);
        graphics.drawImage(this.canvas.enemyBarImages[1], 17, 14, 20);
        graphics.setClip(0, 0, 240, 320);
        // Anchors are MIDP constants: 20 is TOP|LEFT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT, so these
        // two images sit against the bottom corners.
        graphics.drawImage(this.canvas.greenLineImage, 7, 315, 36);
        graphics.drawImage(this.canvas.bloodImages[0], 239, 315, 40);
        int red = 0;
        int green = 255;
        // The gauge starts 3 pixels inside the top-left corner of the blood frame, which is found
        // from that image's size since it is drawn bottom-right at (239,315).
        int gaugeX = 239 - this.canvas.bloodImages[0].getWidth() + 3;
        int gaugeY = 315 - this.canvas.bloodImages[0].getHeight() + 3;
        if (this.playerTank.gaugeVisible && this.playerTank.gaugeActive) {
            // Up to 30 cells, 4 pixels apart, are filled through gaugeLevel, each as a black
            // 3-pixel strip with a coloured strip 1 pixel to its right. The colour walks from
            // green to red: cells 0-10 add 23 red each (253 by cell 10), cells 11-21 drop green by
            // 23 (down to 2), and from cell 22 on it is pure red.
            for (int n = 0; n < 30 && n <= this.playerTank.gaugeLevel; n++) {
                graphics.setColor(0);
                graphics.fillRect(gaugeX + (n << 2), gaugeY, 3, 14);
                if (n < 11) {
                    red += 23;
                } else if (n < 22) {
                    green -= 23;
                } else {
                    red = 255;
                    green = 0;
                }
                graphics.setColor(red, green, 0);
                graphics.fillRect(gaugeX + 1 + (n << 2), gaugeY, 3, 14);
            }
        }
        if (this.canvas.muzzleFlash) {
            this.canvas.shotCharge -= 10;
            // Fading stops once 225 - shotCharge*3 goes past 290, that is once shotCharge drops
            // below about -21.
            if (225 - this.canvas.shotCharge * 3 > 290)
                this.canvas.muzzleFlash = false;
        }
        // Scrolling hint text above the gauge, chosen by level and progress
        int textX = gaugeX;
        // The hint window is 20 pixels tall, 25 pixels above the gauge, and runs from the gauge's
        // left edge to the right edge of the screen.
        int textY = gaugeY - 25;
        int textWidth = 240 - gaugeX;
        if (this.canvas.hintLines == null) {
            this.canvas.hintLines = new String[1];
            this.canvas.hintLines[0] = "";
        }
        // The text is picked afresh every frame, so a changed flag switches the message at once;
        // any level not matched here falls through to the level 7 text.
        if (this.canvas.level == 0) {
            this.canvas.hintLines = this.canvas.wipeOutLevel0Text;
        } else if (this.canvas.level == 1) {
            if (!this.enemies.commCarAlive) {
                this.canvas.hintLines = this.canvas.wipeOutLevel1Text;
            } else {
                this.canvas.hintLines = this.canvas.convoyStopText;
            }
        } else if (this.canvas.level == 2) {
            // subChoice is tested before altChoice, so subChoice 1 wins when both are 1; both zero
            // gives the scouting text.
            if (this.canvas.subChoice == 0 && this.canvas.altChoice == 0) {
                this.canvas.hintLines = this.canvas.scoutCollectText;
            } else if (this.canvas.subChoice == 1) {
                this.canvas.hintLines = this.canvas.continueScoutText;
            } else if (this.canvas.altChoice == 1) {
                this.canvas.hintLines = this.canvas.retreatText;
            } else {
                this.canvas.hintLines = this.canvas.safeRetreatText;
            }
        } else if (this.canvas.level == 3) {
            if (this.canvas.level3FirstStage) {
                this.canvas.hintLines = this.canvas.destroyForestText;
            } else {
                this.canvas.hintLines = this.canvas.destroyRiverText;
            }
        } else if (this.canvas.level == 4) {
            if (this.altMode) {
                if (this.canvas.moonMissing) {
                    this.canvas.hintLines = this.canvas.findMoonRescueText;
                } else {
                    this.canvas.hintLines = this.canvas.safeRetreatLevel4Text;
                }
            } else if (!this.altMode) {
                if (this.canvas.snowMissing) {
                    this.canvas.hintLines = this.canvas.findSnowRescueText;
                } else {
                    this.canvas.hintLines = this.canvas.safeRetreatLevel4Text;
                }
            }
        } else if (this.canvas.level == 5) {
            this.canvas.hintLines = this.canvas.wipeOutLevel5Text;
        } else if (this.canvas.level == 6) {
            this.canvas.hintLines = this.canvas.wipeOutLevel6Text;
        } else {
            this.canvas.hintLines = this.canvas.wipeOutLevel7Text;
        }
        // hintOffset climbs one pixel a frame from -20 up to 20 per line, then jumps back to -20;
        // with two lines that is 61 frames per cycle, and the lines slide up through the 20-pixel
        // window one after another.
        if (this.canvas.hintOffset < this.canvas.hintLines.length * 20) {
            this.canvas.hintOffset++;
        } else {
            this.canvas.hintOffset = -20;
        }
        graphics.setClip(textX, textY, textWidth, 20);
        // Four black copies offset one pixel diagonally form an outline, and the red text is drawn
        // on top at the centre position.
        for (int n = 0; n < this.canvas.hintLines.length; n++) {
            graphics.setColor(0);
            graphics.drawString(this.canvas.hintLines[n], textX + 1 + 1, textY + n * 20 - this.canvas.hintOffset + 1, 20);
            graphics.drawString(this.canvas.hintLines[n], textX + 1 - 1, textY + n * 20 - this.canvas.hintOffset + 1, 20);
            graphics.drawString(this.canvas.hintLines[n], textX + 1 + 1, textY + n * 20 - this.canvas.hintOffset - 1, 20);
            graphics.drawString(this.canvas.hintLines[n], textX + 1 - 1, textY + n * 20 - this.canvas.hintOffset - 1, 20);
            graphics.setColor(16711680);
            graphics.drawString(this.canvas.hintLines[n], textX + 1, textY + n * 20 - this.canvas.hintOffset, 20);
        }
        graphics.setClip(0, 0, 240, 320);
        // The scene overlay is painted after the HUD, so where they overlap it covers it: roads on
        // levels 0, 4 and 7, bridges on 1 and 5, rivers on 2, 3 and 6.
        if (this.canvas.level != 0 && this.canvas.level != 4 && this.canvas.level != 7) {
            if (this.canvas.level == 1 || this.canvas.level == 5) {
                this.level.drawBridges(graphics);
            } else if (this.canvas.level == 2 || this.canvas.level == 3 || this.canvas.level == 6) {
                this.level.drawRivers(graphics);
            }
        } else {
            this.level.drawRoads(graphics);
        }
        if (this.canvas.level == 5 && this.canvas.level5ReservesWoken == false) {
            // When the refresh count drops below 1, or all enemies are cleared, level 5 moves the
            // tank and view to a fixed spot, wakes the reserve enemies from slot 9 on, and sets
            // level5ReservesWoken so this runs once.
            if (this.canvas.refreshLimit - 1 < 0) {
                this.canvas.screenState = 33;
                this.scrollX = 480;
                this.scrollY = 168;
                this.playerTank.x = 600;
                this.playerTank.y = 264;
                for (int n = 9; n < this.enemies.slots.length; n++) {
                    if (this.enemies.slots[n][0] == 0)
                        this.enemies.slots[n][0] = 1;
                }
                this.canvas.level5ReservesWoken = true;
            }
            // Unlike the refresh-limit branch above, this branch also refills shells to 10 and
            // clears every killed mark.
            if (allEnemiesCleared()) {
                this.canvas.screenState = 33;
                this.scrollX = 480;
                this.scrollY = 168;
                this.playerTank.x = 600;
                this.playerTank.y = 264;
                this.playerTank.shells = 10;
                for (int n = 0; n < this.enemies.killed.length; n++)
                    this.enemies.killed[n] = 0;
                for (int n = 9; n < this.enemies.slots.length; n++) {
                    if (this.enemies.slots[n][0] == 0)
                        this.enemies.slots[n][0] = 1;
                }
                this.canvas.level5ReservesWoken = true;
            }
        }
        // Level 6 does the same relocation and reserve wake-up once, when its units are cleared.
        if (this.canvas.level == 6 && this.canvas.level6ReservesWoken == false && allEnemiesCleared()) {
            this.canvas.screenState = 45;
            this.scrollX = 192;
            this.scrollY = 360;
            this.playerTank.x = 312;
            this.playerTank.y = 456;
            this.playerTank.shells = 10;
            for (int n = 0; n < this.enemies.killed.length; n++)
                this.enemies.killed[n] = 0;
            for (int n = 9; n < this.enemies.slots.length; n++) {
                if (this.enemies.slots[n][0] == 0)
                    this.enemies.slots[n][0] = 1;
            }
            this.canvas.level6ReservesWoken = true;
        }
        if (this.canvas.level == 4) {
            if (this.altMode) {
                // The tank box is 36x38; it is tested against a 96x96 zone, and rescueShown keeps
                // each route event to one trigger.
                if (overlaps(this.playerTank.x, this.playerTank.y, 36, 38, 0, 168, 96, 96) && !this.canvas.rescueShown) {
                    this.canvas.screenState = 34;
                    this.canvas.rescueShown = true;
                }
            } else if (overlaps(this.playerTank.x, this.playerTank.y, 36, 38, 960, 288, 96, 96) && !this.canvas.rescueShown) {
                this.canvas.screenState = 35;
                this.canvas.rescueShown = true;
            }
        } else if (this.canvas.level == 3 && !this.stage3Started) {
            // At eight kills level 3 enters its second phase: tank and view jump to fixed map
            // spots, shells refill to 10, killed is cleared, dormant slots from index 8 wake and
            // screen state 39 opens.
            if (this.playerTank.killCount >= 8) {
                this.playerTank.x = 264;
                this.playerTank.y = 552;
                this.scrollX = 192;
                this.scrollY = 456;
                this.playerTank.shells = 10;
                for (int n = 0; n < this.enemies.killed.length; n++)
                    this.enemies.killed[n] = 0;
                this.stage3Started = true;
                this.canvas.screenState = 39;
                for (int n = 8; n < this.enemies.slots.length; n++) {
                    if (this.enemies.slots[n][0] == 0)
                        this.enemies.slots[n][0] = 1;
                    this.canvas.level3FirstStage = false;
                }
            } else if (this.playerTank.y <= 408) {
                this.canvas.screenState = 37;
                this.playerTank.y++;
            } else if (this.playerTank.y > 408 && this.playerTank.killCount < 8) {
                for (int n = 0; n < this.enemies.slots.length; n++) {
                    if (this.enemies.slots[n][2] <= 408)
                        this.enemies.slots[n][3] = 2;
                }
            }
        } else if (this.canvas.level == 3 && this.stage3Started) {
            // In the second phase state 40 is set every frame the tank is at y 261 or above, and
            // enemies from slot 8 at y 216 or more get column 3 set to 1.
            if (this.playerTank.y <= 261)
                this.canvas.screenState = 40;
            for (int n = 8; n < this.enemies.slots.length; n++) {
                if (this.enemies.slots[n][2] >= 216)
                    this.enemies.slots[n][3] = 1;
            }
        }
        // Each dialogue entry below resets menuIndex, dialogFinished and dialogIndex so it opens
        // at the first line; most levels end on clearing all enemies with state 43, and level 7
        // uses state 44.
        switch (this.canvas.level) {
            case 0:
                // Level 0 opens the approval dialogue (state 22) while it is pending, and after it
                // the report (state 43).
                if (allEnemiesCleared() && !this.canvas.approvalPending) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    this.canvas.screenState = 43;
                }
                if (allEnemiesCleared() && this.canvas.approvalPending)
                    this.canvas.screenState = 22;
                break;
            case 1:
                if (allEnemiesCleared()) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    this.canvas.screenState = 43;
                }
                break;
            case 2:
                // After an attack was chosen the zone starts the dialog in alt mode; otherwise the
                // same zone needs the ambush question asked and screen state 4 and clears alt mode.
                if (this.canvas.attackChosen) {
                    if (overlaps(this.playerTank.x, this.playerTank.y, 36, 38, 48, 1440, 240, 216)) {
                        this.canvas.menuIndex = 0;
                        this.canvas.dialogFinished = false;
                        this.canvas.dialogIndex = 0;
                        this.canvas.screenState = 43;
                        this.altMode = true;
                    }
                    break;
                }
                if (this.canvas.ambushAsked && this.canvas.screenState == 4 &&
                        overlaps(this.playerTank.x, this.playerTank.y, 36, 38, 48, 1440, 240, 216)) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    this.canvas.screenState = 43;
                    this.altMode = false;
                }
                break;
            case 3:
                if (allEnemiesCleared()) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    this.canvas.screenState = 43;
                }
                break;
            case 4:
                // Level 4 needs the route event first; pickupShown keeps this dialog to one trigger
                // and picks state 41 or 42 by route.
                if (this.canvas.rescueShown && overlaps(this.playerTank.x, this.playerTank.y, 36, 38, 432, 600, 96, 96) && !this.canvas.pickupShown) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    if (!this.altMode) {
                        this.canvas.screenState = 41;
                    } else {
                        this.canvas.screenState = 42;
                    }
                    this.canvas.pickupShown = true;
                }
                break;
            case 5:
                if (allEnemiesCleared()) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    this.canvas.screenState = 43;
                }
                break;
            case 6:
                if (allEnemiesCleared()) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    this.canvas.screenState = 43;
                }
                break;
            case 7:
                if (allEnemiesCleared()) {
                    this.canvas.menuIndex = 0;
                    this.canvas.dialogFinished = false;
                    this.canvas.dialogIndex = 0;
                    this.canvas.screenState = 44;
                }
                break;
        }
        // Radar: player position scaled to the 90x90 radar by map size
        int radarX = this.playerTank.x * 90 / 600;
        int radarY = this.playerTank.y * 90 / 600;
        // Example: on level 1 a tank at x 348 maps to 348*90/696 = 45, the middle of the 90-pixel
        // radar.
        if (this.canvas.level == 0) {
            radarX = this.playerTank.x * 90 / 600;
            radarY = this.playerTank.y * 90 / 600;
        } else if (this.canvas.level == 1) {
            radarX = this.playerTank.x * 90 / 696;
            radarY = this.playerTank.y * 90 / 1176;
        } else if (this.canvas.level == 2) {
            radarX = this.playerTank.x * 90 / 1056;
            radarY = this.playerTank.y * 90 / 1656;
        } else if (this.canvas.level == 3) {
            radarX = this.playerTank.x * 90 / 1056;
            radarY = this.playerTank.y * 90 / 1656;
        } else if (this.canvas.level == 4) {
            radarX = this.playerTank.x * 90 / 1056;
            radarY = this.playerTank.y * 90 / 816;
        } else if (this.canvas.level == 5) {
            radarX = this.playerTank.x * 90 / 696;
            radarY = this.playerTank.y * 90 / 1176;
        } else if (this.canvas.level == 6) {
            radarX = this.playerTank.x * 90 / 1056;
            radarY = this.playerTank.y * 90 / 1656;
        } else if (this.canvas.level == 7) {
            radarX = this.playerTank.x * 90 / 1056;
            radarY = this.playerTank.y * 90 / 816;
        }
        // Level 2 shows a text message in place of the radar.
        if (this.canvas.level != 2) {
            if (this.canvas.blinkTimer < 3) {
                graphics.setColor(255, 255, 255);
            } else if (this.canvas.blinkTimer < 6) {
                graphics.setColor(65280);
            } else {
                this.canvas.blinkTimer = 0;
            }
            graphics.setClip(0, 230, 90, 90);
            // setColor ignores the top byte, so the radar disk is filled black.
            graphics.setColor(855638016);
            graphics.fillArc(0, 230, 90, 90, 0, 360);
            graphics.setClip(0, 230, 90, 90);
            graphics.setColor(26112);
            // Only n 11 and 12 pass the size test, giving rings of diameter 60 and 20; for n 11
            // the box starts at (15,245), so both rings centre on (45,275).
            for (int n = 0; n < 30; n++) {
                if (500 - n * 40 <= 90 && 500 - n * 40 <= 90) {
                    graphics.drawArc(-205 + n * 40 / 2, 25 + n * 40 / 2, 500 - n * 40, 500 - n * 40, 0, 360);
                }
            }
            graphics.setClip(0, 230, 90, 90);
            graphics.drawLine(-45, 275, 135, 275);
            graphics.drawLine(45, 185, 45, 365);
            graphics.setClip(0, 230, 90, 90);
            // Only slots with column 0 equal to 1 appear, each at the enemy's radar position (map
            // columns and rows times 24 pixels) minus the tank's, so the tank sits at the centre
            // (45,275). Dot green brightens with the sweep, from 34 at radius 0 to 232 at 109.
            for (int n = 0; n < this.enemies.slots.length; n++) {
                if (this.enemies.slots[n][0] == 1) {
                    int dotX = this.enemies.slots[n][1] * 90 / (LevelData.mapSizes[this.canvas.level][1] * 24) - radarX;
                    int dotY = this.enemies.slots[n][2] * 90 / (LevelData.mapSizes[this.canvas.level][0] * 24) - radarY;
                    graphics.setColor(0 | (34 + this.canvas.radarRadius * 200 / 110 & 0xff) << 8);
                    graphics.fillArc(dotX + 45, dotY + 275, 4, 4, 0, 360);
                }
            }
            graphics.setClip(0, 230, 90, 90);
            // The sweep grows by a third of what remains to 110, at least 1: 0, 36, 60, 76, 87,
            // 94, 99, 102, 104, 106, 107, 108, 109, 110, then back to 0, so it rushes out and
            // slows near the rim.
            int step = (110 - this.canvas.radarRadius) / 3;
            this.canvas.radarRadius += step > 0 ? step : 1;
            if (this.canvas.radarRadius >= 110) {
                this.canvas.radarRadius = 0;
            }
            // Twenty circles trail the sweep inward one pixel at a time, their green dropping 10
            // per step from 255, which draws a fading ring.
            for (int n = 0; n < 20; n++) {
                if (this.canvas.radarRadius - n < 90 && this.canvas.radarRadius - n < 90) {
                    graphics.setColor(0 | (255 - n * 10 & 0xff) << 8);
                    graphics.drawArc(45 - this.canvas.radarRadius / 2 + n / 2, 275 - this.canvas.radarRadius / 2 + n / 2,
                            this.canvas.radarRadius - n, this.canvas.radarRadius - n, 0, 360);
                }
            }
        } else {
            BattleCanvas.drawGradientText(graphics, "\u65e0\u6cd5\u4f7f\u7528\u96f7\u8fbe", 45, 275);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Returns null if createImage throws any exception, after printing the trace, so callers must
     * cope with a null image.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return image;
    }

    /**
     * The first four frame entries are srcX, srcY, width and height of one cell in a sprite sheet,
     * drawn top-left anchored; byte entries are signed, so only offsets and sizes up to 127 fit.
     */
    public final void drawSpriteBytes(Graphics graphics, Image image, int x, int y, byte[] frame, int unused) {
        drawSpriteAligned(graphics, image, x, y, frame[0], frame[1], frame[2], frame[3], 20);
    }

    public final void drawSpriteShorts(Graphics graphics, Image image, int x, int y, short[] frame, int unused) {
        drawSpriteAligned(graphics, image, x, y, frame[0], frame[1], frame[2], frame[3], 20);
    }

    /**
     * Same as the other two forms but anchored bottom-left, so y is the sprite's bottom edge.
     */
    public final void drawSpriteInts(Graphics graphics, Image image, int x, int y, int[] frame, int unused) {
        drawSpriteAligned(graphics, image, x, y, frame[0], frame[1], frame[2], frame[3], 36);
    }

    /**
     * Draws only the width x height region at (srcX,srcY): the clip is set to the destination box
     * and the whole image is shifted so that region lands in it. Boxes fully off screen are
     * skipped for anchors 20 and 36, other anchors draw only in screen states 12 and 3, and those
     * two states skip culling. The clip is reset to the full screen afterwards, so a caller's clip
     * is lost.
     */
    private void drawSpriteAligned(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        boolean visible = false;
        if (this.canvas.screenState != 12) {
            if (this.canvas.screenState != 3) {
                switch (anchor) {
                    case 20:
                        // Example: a 36-wide sprite at x -30 still shows 6 pixels and is drawn; at
                        // x -36 it is skipped.
                        visible = (x > -width && x < 240 && y > -height && y < 320 ) ? true : false;
                        break;
                    case 36:
                        // For anchor 36 y is the bottom edge, so the visible range shifts down by
                        // the height.
                        visible = (x > -width && x < 240 && y > 0 && y < height + 320 ) ? true : false;
                        break;
                }
            } else {
                visible = true;
            }
        } else {
            visible = true;
        }
        if (visible) {
            switch (anchor) {
                // Anchors are MIDP bit sums: 3 centre, 17 top-centre, 33 bottom-centre, 24
                // top-right, 20 and 0 top-left; width>>>1 halves the box for centring.
                case 3:
                    graphics.setClip(x - (width >>> 1), y - (height >>> 1), width, height);
                    graphics.drawImage(image, x - srcX - (width >>> 1), y - srcY - (height >>> 1), 20);
                    break;
                case 17:
                    graphics.setClip(x - (width >>> 1), y, width, height);
                    graphics.drawImage(image, x - srcX - (width >>> 1), y - srcY, 20);
                    break;
                case 33:
                    graphics.setClip(x - (width >>> 1), y - height, width, height);
                    graphics.drawImage(image, x - srcX - (width >>> 1), y - srcY - height, 20);
                    break;
                case 20:
                case 0:
                    graphics.setClip(x, y, width, height);
                    graphics.drawImage(image, x - srcX, y - srcY, 20);
                    break;
                case 24:
                    graphics.setClip(x - width, y, width, height);
                    graphics.drawImage(image, x - srcX - width, y - srcY, 20);
                    break;
                case 36:
                    graphics.setClip(x, y - height, width, height);
                    graphics.drawImage(image, x - srcX, y - srcY - height, 20);
                    break;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count: (0,0,36,38) overlaps a box starting at
     * x 36, since 36 <= 0+36.
     */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (y2 + h2 >= y1 && y2 <= y1 + h1 && x2 + w2 >= x1 && x2 <= x1 + w1);
    }

    /**
     * Loads only slots still null, so calling it again reloads just what is missing, including
     * earlier failed loads. The canvas arrays must already exist; speaker, flare, effect and fog
     * arrays need at least the fixed counts used here.
     */
    public final void loadImages() {
        if (this.canvas.playerBulletImage == null)
            this.canvas.playerBulletImage = loadImage("/playerbullet.png");
        if (this.canvas.greenLineImage == null)
            this.canvas.greenLineImage = loadImage("/greenline.png");
        for (int n = 0; n < 3; n++) {
            if (this.canvas.speakerImages[n] == null)
                this.canvas.speakerImages[n] = loadImage("/biaoqing" + n + ".png");
        }
        if (this.canvas.enemyBombImage == null)
            this.canvas.enemyBombImage = loadImage("/enemybomb.png");
        for (int n = 0; n < this.canvas.bloodImages.length; n++) {
            if (this.canvas.bloodImages[n] == null)
                this.canvas.bloodImages[n] = loadImage("/blood" + n + ".png");
        }
        for (int n = 0; n < this.canvas.enemyBarImages.length; n++) {
            if (this.canvas.enemyBarImages[n] == null)
                this.canvas.enemyBarImages[n] = loadImage("/tank" + (n + 1) + ".png");
        }
        // The helicopter marker of screens 41 and 42 and its two rotor frames.
        if (this.canvas.flareImage == null)
            this.canvas.flareImage = loadImage("/flare.png");
        for (int n = 0; n < 2; n++) {
            if (this.canvas.flareImages[n] == null)
                this.canvas.flareImages[n] = loadImage("/flare" + n + ".png");
        }
        if (this.canvas.traceImages[0] == null)
            this.canvas.traceImages[0] = loadImage("/trace1.png");
        if (this.canvas.traceImages[1] == null)
            this.canvas.traceImages[1] = loadImage("/trace3.png");
        for (int n = 0; n < 4; n++) {
            if (this.canvas.effectImages[n] == null)
                this.canvas.effectImages[n] = loadImage("/fireeffect" + n + ".png");
        }
        // Fog file names count from 1. These calls catch only IOException, unlike loadImage, so
        // any other exception from createImage propagates to the caller.
        for (int n = 0; n <= 3; n++) {
            if (this.canvas.fogUpImages[n] == null)
                try {
                    this.canvas.fogUpImages[n] = Image.createImage("/fog_up_" + (n + 1) + ".png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (this.canvas.fogDownImages[n] == null)
                try {
                    this.canvas.fogDownImages[n] = Image.createImage("/fog_down_" + (n + 1) + ".png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (this.canvas.fogLeftImages[n] == null)
                try {
                    this.canvas.fogLeftImages[n] = Image.createImage("/fog_left_" + (n + 1) + ".png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (this.canvas.fogRightImages[n] == null)
                try {
                    this.canvas.fogRightImages[n] = Image.createImage("/fog_right_" + (n + 1) + ".png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }
        for (int n = 0; n < this.canvas.tankImages.length; n++) {
            if (this.canvas.tankImages[n] == null)
                this.canvas.tankImages[n] = loadImage("/tank_" + n + ".png");
        }
    }

    /**
     * An empty slot array counts as cleared; any slot whose column 0 is 1 counts as a live enemy.
     */
    private boolean allEnemiesCleared() {
        for (int n = 0; n < this.enemies.slots.length; n++) {
            if (this.enemies.slots[n][0] == 1)
                return false;
        }
        return true;
    }

    /**
     * Same layer order as render, but without the scroll step, Enemies.update, HUD, triggers or
     * radar, so enemies are drawn where they are. Levels 4 and 7 get no road layer here, unlike in
     * render.
     */
    public final void renderLayers(Graphics graphics) {
        this.level.drawTerrain(graphics);
        this.playerTank.update();
        this.playerTank.drawTank(graphics);
        this.enemies.draw(graphics);
        this.playerTank.drawTurret(graphics);
        if (this.canvas.level == 1 || this.canvas.level == 2 || this.canvas.level == 3 || this.canvas.level == 5 || this.canvas.level == 6)
            this.level.drawTrees(graphics);
        this.enemies.drawEffects(graphics);
        if (this.canvas.level == 0) {
            this.level.drawRoads(graphics);
        } else if (this.canvas.level == 1 || this.canvas.level == 5) {
            this.level.drawBridges(graphics);
        } else if (this.canvas.level == 2 || this.canvas.level == 3 || this.canvas.level == 6) {
            this.level.drawRivers(graphics);
        }
    }
}
