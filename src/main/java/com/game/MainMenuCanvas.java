/*
 * Runs the title screen as a small state machine in which the state byte picks what paint draws
 * and how handleKey reacts: 0 is the press-any-key splash, 1 the seven-entry menu, 2 and 3 the
 * scrolling help and about text, 4 the sound toggle, 5 a logo screen, 6 the exit prompt and 7 the
 * screen after confirming exit. The constructor loads every image before the first paint.
 * handleKey changes state and the shared fields selectedIndex, scrollIndex, textLines and
 * soundStatus, and paint reads them on the next repaint. Starting or continuing a game hands
 * control to GameScreen and then drops this canvas's images through releaseImages.
 */
package com.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainMenuCanvas extends BaseCanvas {
    private Image[] bgImages;
    private Image[] itemIcons;
    private Image[] logoFrames;
    /**
     * Only handleKey changes it, and paint draws nothing for values outside 0 to 7.
     */
    private byte state;
    /**
     * Selection wraps within 0 to menuCount - 1, while paint draws itemIcons.length - 1 entries,
     * which is 7 with the eight icons the constructor loads.
     */
    private static byte menuCount = 7;
    /**
     * Highlighted menu entry: it is both the index of the action taken on confirm and the slot
     * that paint draws lowered.
     */
    private byte selectedIndex;
    /**
     * Page of help or about text: handleKey keeps it at 0 or 1, and paint shifts the text up 153
     * pixels per page, the height of the clip window.
     */
    private int scrollIndex;
    /**
     * Help text, wrapped into textLines when menu entry 5 is chosen.
     */
    public static String controlsText = "方向键上(或2键):菜单指令向上/角色向上移动n方向键下(或8键):菜单指令向下/角色向下移动n方向键左(或4键):菜单指令向左/角色向左移n方向键右(或6键):菜单指令向右/角色向右移动n方向键中(或5键):确定/对话/开启宝箱n7键:查看世界地图n左软键:确定/游戏中调出人物菜单n右软键:返回/游戏中调出系统菜单n";
    private String aboutText;
    /**
     * Label on the sound screen, set on entry and on each toggle so that it follows
     * BgmPlayer.musicOn.
     */
    private String soundStatus = "";
    /**
     * Wrapped lines for the help or about screen, filled by handleKey before it switches to state
     * 2 or 3; paint reads textLines.length in those states, so it must be set first.
     */
    private String[] textLines;
    private Image splashLogo;
    private Image[] decorImages;
    /**
     * Splash step counter: paint's first call in state 0 moves it from 0 to 1 and only later calls
     * draw the splash.
     */
    private byte frameCounter = 0;

    /**
     * Dispatches a key code by the current state; within a state, each group of cases maps a
     * negative device key code and its numeric-key twin to the same action.
     */
    public final void handleKey(int key)   {
        switch(state) {
        default:
            return;

        case 0:
            // Any key leaves the splash for the menu.
            frameCounter++;
            state = 1;
            return;

        case 1:
            switch(key) {
            case -4:
            case 54: // '6'
            case -2:
            case 56: // '8'
                // Next entry, with wrap-around: from 6 the index becomes 7, which exceeds
                // menuCount - 1, so it resets to 0.
                selectedIndex++;
                if(selectedIndex > menuCount - 1)
                    selectedIndex =0;
                break;

            case -3:
            case 52: // '4'
            case -1:
            case 50: // '2'
                // Previous entry: from 0 the index becomes -1 and wraps to 6.
                selectedIndex--;
                if(selectedIndex < 0)
                    selectedIndex =(byte)(menuCount - 1);
                break;

            case -6:
            default:
                return;

            case -7:
                state = 1;
                break;

            case -5:
            case 53: // '5'
            	//菜单确定
                switch(selectedIndex) {
                case 0:
                    // Music stops and the game data is reset before loading begins; this canvas's
                    // images are dropped afterwards.
                    GameScreen.bgm.stop();
                    GameData.initNewGame();
                    GameScreen.startLoadGame();
                    releaseImages();
                    return;

                case 1:
                    // Continue is taken only when a save record exists, and otherwise the key does
                    // nothing.
                    if(MenuPanel.hasSave(GameData.recordStore, GameData.recordStoreName)) {
                        GameData.continueGame();
                        releaseImages();
                        return;
                    }
                    break;

                case 2:
                    GameScreen.openPlatformLink();
                    return;

                case 3:
                    // The label is set before entering state 4 so that the first settings frame
                    // shows the current music setting.
                    if(BgmPlayer.musicOn == 1)
                        soundStatus = "声音：开 ";
                    else
                        soundStatus = "声音：关 ";
                    state=4;
                    return;

                case 4:
                    // The text is wrapped to 150 pixels once here rather than on every paint;
                    // state 3 is the about screen.
                    textLines = TextRenderer.wrapText(aboutText, 150 );
                    state=3;
                    return;

                case 5:
                    textLines = TextRenderer.wrapText(controlsText, 150 );
                    state=2;
                    return;

                case 6:
                    state=6;
                    break;
                }
                break;
            }
            return;

        case 2:
            switch(key) {
            default:
                break;

            case -1:
            case 50: // '2'
                // Scrolling stops at page 0 going up and at page 1 going down, so at most two
                // pages are reachable.
                if(scrollIndex > 0)
                    scrollIndex--;
                break;

            case -2:
            case 56: // '8'
                if(scrollIndex < 1)
                    scrollIndex++;
                break;

            case -7:
                state = 1;
                // Going back resets the scroll so that the next text opens at its first page.
                scrollIndex = 0;
                break;
            }
            return;

        case 3:
            switch(key) {
            default:
                break;

            case -1:
            case 50: // '2'
                if(scrollIndex > 0)
                    scrollIndex--;
                break;

            case -2:
            case 56: // '8'
                if(scrollIndex < 1)
                    scrollIndex++;
                break;

            case -7:
                state = 1;
                scrollIndex = 0;
                break;
            }
            return;

        case 4:
            switch(key) {
            case -7:
                state=1;
                break;

            case -6:
            case -5:
            case 53: // '5'
                // Turning music off stops playback at once; turning it on restarts it with
                // play(0). The label is updated in both cases.
                if(BgmPlayer.musicOn == 1) {
                    BgmPlayer.musicOn = 0;
                    GameScreen.bgm.stop();
                    soundStatus = "声音：关";
                } else {
                    BgmPlayer.musicOn = 1;
                    soundStatus = "声音：开";
                    GameScreen.bgm.play(0);
                }
                break;
            }
            return;

        case 5:
            switch(key) {
            default:
                break;

            case -7:
                state =1;
                break;

            case -6:
            case -5:
            case 53: // '5'
                GameScreen.openPlatformLink();
                break;
            }
            return;

        case 6:
            switch(key) {
            default:
                break;

            case -7:
                state =1;
                break;

            case -6:
            case -5:
            case 53: // '5'
                // Confirming exit moves to state 7, where key -7 calls exitGame.
                state =7;
                break;
            }
            return;

        case 7:
            switch(key) {
            default:
                break;

            case -7:
                try {
                    // A MIDletStateChangeException is only printed, and the screen stays in state
                    // 7.
                    GameScreen.exitGame(true);
                }catch(MIDletStateChangeException e) {
                    e.printStackTrace();
                }
                break;

            case -6:
            case -5:
            case 53: // '5'
                GameScreen.openPlatformLink();
                break;
            }
            return;
        }
    }

    public MainMenuCanvas()    {
    	// menuCount is static, so it is reset to 7 on each construction.
    	menuCount=7;
        aboutText = "开发商：示例软件工作室n客服电话：000-00000000n客服邮箱：support@mail.examplen示例软件工作室为落跑驸马行侠记游戏的软件著作权人。授权样板运营社在中国大陆从事本游戏的商业运营。样板运营社同时负责处理本游戏运营的相关客户服务及技术支持。n";
        state = 0;
        bgImages = new Image[1];
        itemIcons = new Image[8];
        decorImages = new Image[3];
        // Logo frames a_0 to a_4 are used only by states 5, 6 and 7.
        splashLogo = BaseCanvas.loadImage("/logo/pslogo.png");
        logoFrames = new Image[5];
        for(int i = 0; i < logoFrames.length; i++)
            logoFrames[i] = BaseCanvas.loadImage(new StringBuffer("/logo/a_").append(i).append(".png").toString());

        // With a save present, the cursor starts on Continue (index 1) instead of New game.
        if(MenuPanel.hasSave(GameData.recordStore, GameData.recordStoreName)) {
            selectedIndex =1;
        }

            for(int i = 0; i < bgImages.length; i++)
                bgImages[i] = BaseCanvas.loadImage(new StringBuffer("/cover/m_").append(i).append(".png").toString());

            for(int i = 0; i < decorImages.length; i++)
                decorImages[i] = BaseCanvas.loadImage(new StringBuffer("/cover/uuu").append(i).append(".png").toString());

            // Icons z0 to z6 are the menu entries, and z7 is the slot frame that paint draws
            // behind each entry.
            for(int i = 0; i < itemIcons.length; i++)
                itemIcons[i] = BaseCanvas.loadImage("/cover/z" + i + ".png");

        }

    /**
     * Each state after the splash clears to black first. The Graphics anchors used are 3 centre,
     * 10 right-vcentre, 17 top-centre, 20 top-left, 33 bottom-centre, 36 bottom-left and 40
     * bottom-right.
     */
    public final void paint(Graphics g)    {
        switch(state) {
        case 0:
            switch(frameCounter) {
            default:
                break;

            case 0:
                // The first splash frame only advances the counter and draws nothing.
                frameCounter++;
                break;

            case 1:
            	   g.drawImage(splashLogo, 0, 0, 0);
                   g.setColor(0xffffff);
                   TextRenderer.drawText(g, "按任意键继续...", GameData.screenWidth >> 1, GameData.screenHeight -10, 33);
                break;

        
            }
            return;

        case 1:
        	
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(bgImages[0], 0, 0, 0);
 
            // Loops over the seven menu entries; itemIcons[7] is the slot frame, not an entry.
            for(int i = 0; i < itemIcons.length-1; i++) {
                g.drawImage(GameScreen.uiAssets.boxImages[1], 1, 4, 0);
                g.drawImage(GameScreen.uiAssets.boxImages[2], 1 + GameScreen.uiAssets.boxImages[1].getWidth(), 5, 0);
                g.drawImage(GameScreen.uiAssets.boxImages[2], GameData.screenWidth - GameScreen.uiAssets.boxImages[1].getWidth() - 1 - GameScreen.uiAssets.boxImages[2].getWidth(), 5, 0);
                // Transform 3 is Sprite.TRANS_ROT180, so the right-hand corner is the left one
                // turned 180 degrees.
                g.drawRegion(GameScreen.uiAssets.boxImages[1], 0, 0, GameScreen.uiAssets.boxImages[1].getWidth(), GameScreen.uiAssets.boxImages[1].getHeight(), 3, GameData.screenWidth - 1 - GameScreen.uiAssets.boxImages[1].getWidth(),4, 0);
                // Each slot starts at x = 7 + i * (frame width + 3), so with a 30-pixel frame
                // entry 2 sits at x 73. The selected slot is drawn at y 27 instead of 15 and hangs
                // from 16-pixel strips of boxImages[4] instead of 5-pixel ones, so it appears
                // lowered.
                if(i == selectedIndex) {
                    g.drawImage(itemIcons[7], 7 + i * itemIcons[7].getWidth() + i * 3, 27, 0);
                    g.drawRegion(GameScreen.uiAssets.boxImages[4], 0, 0, GameScreen.uiAssets.boxImages[4].getWidth(), 16, 0,7 + i * itemIcons[7].getWidth() + i * 3 + 5, 5 + GameScreen.uiAssets.boxImages[2].getHeight(),0);
                    g.drawRegion(GameScreen.uiAssets.boxImages[4], 0, 0, GameScreen.uiAssets.boxImages[4].getWidth(), 16, 0,7 + i * itemIcons[7].getWidth() + i * 3 + 22, 5 + GameScreen.uiAssets.boxImages[2].getHeight(),0);
                    // The entry icon is centred (anchor 3) on the frame, offset by boxImages[3]'s
                    // width horizontally and by half the frame height plus 2 vertically.
                    g.drawImage(itemIcons[i],7 + i * itemIcons[7].getWidth() + i * 3 + GameScreen.uiAssets.boxImages[3].getWidth(),27 + itemIcons[7].getHeight() / 2 + 2,3);
                }else {
                    g.drawImage(itemIcons[7],7 + i * itemIcons[7].getWidth() + i * 3,15,0);
                    g.drawRegion(GameScreen.uiAssets.boxImages[4], 0, 0, GameScreen.uiAssets.boxImages[4].getWidth(), 5, 0, 7 + i * itemIcons[7].getWidth() + i * 3 + 5, 5 + GameScreen.uiAssets.boxImages[2].getHeight(),0);
                    g.drawRegion(GameScreen.uiAssets.boxImages[4], 0, 0, GameScreen.uiAssets.boxImages[4].getWidth(), 5, 0, 7 + i * itemIcons[7].getWidth() + i * 3 + 22, 5 + GameScreen.uiAssets.boxImages[2].getHeight(),0);
                    g.drawImage(itemIcons[i],7 + i * itemIcons[7].getWidth() + i * 3 + GameScreen.uiAssets.boxImages[3].getWidth(),15 + itemIcons[7].getHeight() / 2 + 2,3);

                }
            }
            return;

        case 7:
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Exit screen: a centred logo with two corner images on black.
            g.drawImage(logoFrames[4], GameData.screenWidth >> 1, GameData.screenHeight >> 1, 3);
            g.drawImage(logoFrames[3], 0, GameData.screenHeight, 36);
            g.drawImage(logoFrames[2], GameData.screenWidth, GameData.screenHeight, 40);
            return;

        case 6:
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0xffffff);
            g.drawString("是否退出游戏？", GameData.screenWidth >> 1, GameData.screenHeight >> 1, 17);
            g.drawImage(logoFrames[1], 0, GameData.screenHeight, 36);
            g.drawImage(logoFrames[0], GameData.screenWidth, GameData.screenHeight, 40);
            return;
            
        case 4:
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0xffffff);
            TextRenderer.drawText(g, "设置", GameData.screenWidth / 2 - GameData.font.stringWidth("帮助") / 2, GameData.menuItemHeight - 4, 20);
            // The corner image's right edge sits at screenWidth minus half its width, and it is
            // centred vertically on screenHeight minus the height of iconImages[25].
            g.drawImage(GameScreen.uiAssets.iconImages[26], GameData.screenWidth - GameScreen.uiAssets.iconImages[26].getWidth() / 2, GameData.screenHeight - GameScreen.uiAssets.iconImages[25].getHeight(), 10);
            // By operator precedence, x is (screenWidth - label width) >> 1, the centred left
            // edge: a 240-pixel screen with an 80-pixel label gives 80.
            TextRenderer.drawText(g, soundStatus, GameData.screenWidth - GameData.font.stringWidth(soundStatus) >> 1, GameData.menuItemHeight + 100, 36);
           
            return;
        case 2:
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0xffffff);
            TextRenderer.drawText(g, "帮助", GameData.screenWidth / 2 - GameData.font.stringWidth("帮助") / 2, GameData.menuItemHeight - 4, 20);
            g.setClip(GameData.itemIconSize + 2, GameData.menuItemHeight + 28, 165, 153);
            for(int j = 0; j < textLines.length; j++)
                TextRenderer.drawText(g, textLines[j], GameData.itemIconSize + 8, GameData.menuItemHeight + 42 + j * 17 - scrollIndex * 153, 36);

            // The clip is reset to the full screen so that the corner image is not cut to the text
            // window.
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(GameScreen.uiAssets.iconImages[26], GameData.screenWidth - GameScreen.uiAssets.iconImages[26].getWidth() / 2, GameData.screenHeight - GameScreen.uiAssets.iconImages[25].getHeight(), 10);
            return;

        case 3:
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.setColor(0xffffff);
            // Same window and scrolling as the help screen, applied to the wrapped about text.
            TextRenderer.drawText(g, "关于", GameData.screenWidth / 2 - GameData.font.stringWidth("帮助") / 2, GameData.menuItemHeight - 4, 20);
            g.setClip(GameData.itemIconSize + 2, GameData.menuItemHeight + 28, 165, 153);
            for(int j = 0; j < textLines.length; j++)
            	 TextRenderer.drawText(g, textLines[j], GameData.itemIconSize + 8, GameData.menuItemHeight + 42 + j * 17 - scrollIndex * 153, 36);

            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(GameScreen.uiAssets.iconImages[26], GameData.screenWidth - GameScreen.uiAssets.iconImages[26].getWidth() / 2, GameData.screenHeight - GameScreen.uiAssets.iconImages[25].getHeight(), 10);
            return;

        case 5:
            g.setColor(0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            g.drawImage(logoFrames[4], GameData.screenWidth >> 1, GameData.screenHeight >> 1, 3);
            g.drawImage(logoFrames[1], 0, GameData.screenHeight, 36);
            g.drawImage(logoFrames[0], GameData.screenWidth, GameData.screenHeight, 40);
            return;            
        }
    }

    /**
     * Clears the menu images, lets GameScreen release the main menu and requests garbage
     * collection; it runs only after a new or continued game has been started.
     */
    private void releaseImages()    {
        splashLogo = null;
        if(bgImages != null) {
            for(int i = 0; i < bgImages.length; i++)
                bgImages[i] = null;

        }
        bgImages = null;
        if(itemIcons != null) {
            for(int j = 0; j < itemIcons.length; j++)
                itemIcons[j] = null;

        }
        itemIcons = null;
        if(decorImages != null) {
            for(int k = 0; k < decorImages.length; k++)
                decorImages[k] = null;

        }
        decorImages = null;
        GameScreen.releaseMainMenu();
        textLines = null;
        System.gc();
    }

}
