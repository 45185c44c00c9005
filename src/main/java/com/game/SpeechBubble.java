/*
 * Shows dialogue as a bubble pointing at a party member, NPC or monster, as full-screen typed
 * text, or as a message screen or translucent box. showBubble, showText, showMessage and
 * setBoxText prepare the text and set GameScreen.flow and subState. drawBubble or drawPanel then
 * draw one frame per call, and onKey or onKeyBox react to keys -5 and 53. Typed text shows two
 * wrapped lines per page, revealing one more character per frame. textLines, boxLines, boxImage,
 * showingBox and closeOnFinish are static and shared by every instance.
 */
package com.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeechBubble
{
    private Sprite scene;

    private int boxTextWidth = 15;
    /**
     * Screen position of the pointer tip. showBubble fixes it from the speaker's map position less
     * the camera offset at that moment.
     */
    private int targetX, targetY;
    private int bubbleX;
    private int textOffsetY;

    private Font font;

    private Image pointerImage;

    private Image shortImage;
    private Image bodyImage;
    private Image tallImage;

    private int[] pixels;
    private static int[] boxPixels;


    private int bubbleWidth, bubbleHeight;
    private static Image boxImage;
    /**
     * Wrapped lines of the current typed text. showBubble and showText wrap new text only while
     * this is null. reset, clearMessage and the last page in onKey or onKeyBox clear it.
     */
    private static String[] textLines;

    /**
     * 0 while the first line of a page is typing and 1 while the second is, so pageIndex +
     * lineOffset is the line being revealed.
     */
    private int lineOffset;
    private int charIndex;
    private int pageIndex;
    private boolean pageEnded;

    private String title;
    private int scrollX, scrollY;

    private Image portrait;

    private int lineSpacing;
    private boolean hasPortrait;

    private static boolean showingBox = false;
    private static String[] boxLines;
    private static boolean closeOnFinish;
    private int boxWidth, boxHeight;
    private int lastLine;
    private boolean textMode;

    public SpeechBubble()
    {
        bubbleX = 40;
        bubbleWidth = 170;
        bubbleHeight = 80;
        font = GameData.font;
    }

    /**
     * type 0 takes targetId as a 1-based party slot; any other type matches it against NPC
     * typeCode and monster enemyId. portraitId 0 clears the portrait, a positive id loads
     * /p<id>.png, and a negative id keeps the previous one.
     */
    public final void showBubble(byte type, int targetId, int portraitId,
                                 String title, String text)
    {
        // The buffer is sized for the taller 70-row body. The 50-row image reads only its first
        // bubbleWidth * 50 entries, so both images can share it.
        pixels = new int[bubbleWidth * 70];
        // Every pixel gets the same ARGB value, and createRGBImage is told to process alpha, so
        // the body is translucent.
        for (int i = 0; i < pixels.length; i++)
        {
            pixels[i] = 0xAA1C1C1C;
        }

        shortImage = Image.createRGBImage(pixels, bubbleWidth, 50, true);
        tallImage = Image.createRGBImage(pixels, bubbleWidth, 70, true);
        pixels = null;

        lineSpacing = 20;

        // If lines from an earlier message are still set, the text argument is ignored and those
        // lines are shown.
        if (textLines == null)
        {
            // Wrap width is bubbleWidth - 15, which is 155 pixels with the default 170.
            textLines = TextRenderer.wrapText(text, bubbleWidth - 15);
        }

        // The camera is read only here, so the bubble does not follow later scrolling.
        scrollX = GameData.currentMap.cameraX;
        scrollY = GameData.currentMap.cameraY;

        this.title = title;

        if (type != 0)
        {
            // One pass covers both arrays up to the longer length. At each index npcs are
            // checked before monsters, so on a shared id the lower index wins. If no id matches,
            // targetX and targetY keep their previous values.
            int count = GameData.npcs.length > GameData.monsters.length
                        ? GameData.npcs.length : GameData.monsters.length;

            for (int i = 0; i < count; i++)
            {
                if (i < GameData.npcs.length
                    && GameData.npcs[i].typeCode == targetId)
                {
                    targetX = GameData.npcs[i].posX - scrollX;
                    targetY = GameData.npcs[i].posY - scrollY - 60;
                    break;
                }

                if (i < GameData.monsters.length
                    && GameData.monsters[i].enemyId == targetId)
                {
                    targetX = GameData.monsters[i].posX - scrollX;
                    targetY = GameData.monsters[i].posY - scrollY - 60;
                    break;
                }
            }
        }
        else
        {
            // Party ids are 1-based, so targetId 0 would index -1 and throw.
            targetX = GameData.party[targetId - 1].posX - scrollX;
            targetY = GameData.party[targetId - 1].posY - scrollY - 60;
        }

        // This is the first placement by target column: targetX 50 gives bubbleX 5, 120 gives 40
        // and 200 gives 60. The check further down can still move it.
        if (targetX <= 70)
        {
            bubbleX = 5;
        }
        else if (targetX >= 170)
        {
            bubbleX = 60;
        }
        else
        {
            bubbleX = 40;
        }

        pointerImage = BaseCanvas.loadImage("/123.png");

        if (portraitId > 0 && portraitId <= 3)
        {
            hasPortrait = false;
            portrait = BaseCanvas.loadImage("/p" + portraitId + ".png");
        }
        else if (portraitId == 0)
        {
            hasPortrait = false;
            portrait = null;
        }
        else
        {
            hasPortrait = false;
            if (portraitId > 3)
            {
                portrait = BaseCanvas.loadImage("/p" + portraitId + ".png");
            }
        }

        // One wrapped line picks the 50-row body, and two or more pick the 70-row one.
        // bubbleHeight must match, because drawBubble places the frame and text from it.
        if (textLines.length == 1)
        {
            bodyImage = shortImage;
            bubbleHeight = 50;
        }
        else
        {
            bodyImage = tallImage;
            bubbleHeight = 70;
        }

        // The body is 170 wide, so 240 - 170 - 10 = 60 puts its right edge 10 pixels inside the
        // 240-wide screen.
        if (targetX > bubbleX + bubbleWidth)
        {
            bubbleX = GameData.screenWidth - bubbleWidth - 10;
        }
        else if (targetX <= bubbleX)
        {
            bubbleX = 5;
        }

        GameScreen.flow = 2;
        GameScreen.subState = 2;
    }

    /**
     * Call once per frame. It draws the portrait, body, white frame, pointer, title and text, then
     * advances the typing. A targetX past half the screen width puts the portrait at the bottom
     * left, otherwise at the bottom right.
     */
    public final void drawBubble(Graphics g)
    {
        g.setFont(font);

        if (targetX > GameData.screenWidth / 2)
        {
            if (portrait != null)
            {
                g.drawImage(portrait, 0,
                        GameData.screenHeight - portrait.getHeight(), 0);
            }
        }
        else if (portrait != null)
        {
            g.drawImage(portrait, GameData.screenWidth - portrait.getWidth(),
                    GameData.screenHeight - portrait.getHeight(), 0);
        }

        // The body goes above the target when its top stays on screen. For example, targetY 40
        // with a 70-row body gives -30, so the body goes below with its top at 40 + 28 = 68.
        if (targetY - bubbleHeight >= 0)
        {
            // Transform 6 is TRANS_ROT270 of the MIDP game Sprite. The lower branch uses 4, which is
            // TRANS_MIRROR_ROT270.
            g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(),
                         pointerImage.getHeight(), 6, targetX, targetY, 0);
            g.drawImage(bodyImage, bubbleX, targetY - bubbleHeight, 0);
            g.setColor(16777215);
            g.drawLine(bubbleX, targetY - bubbleHeight,
                       bodyImage.getWidth() + bubbleX, targetY - bubbleHeight);
            // The bottom edge is split, leaving the gap from targetX to targetX + 8 where the
            // pointer joins the body.
            g.drawLine(bubbleX, targetY - bubbleHeight + bodyImage.getHeight(),
                       targetX - 1, targetY - bubbleHeight + bodyImage.getHeight()
                       );
            g.drawLine( targetX + 8, targetY - bubbleHeight + bodyImage.getHeight(),
                       bubbleX + bodyImage.getWidth(),
                       targetY - bubbleHeight + bodyImage.getHeight());
            g.drawLine(bubbleX + bodyImage.getWidth(), targetY - bubbleHeight,
                       bubbleX + bodyImage.getWidth(), targetY);
            g.drawLine(bubbleX, targetY - bubbleHeight, bubbleX, targetY);
            g.drawLine(targetX, targetY, targetX, targetY + 14);
            g.drawLine(targetX, targetY + 14, targetX + 8, targetY);
            // With bubbleHeight 70 and targetY 150, the body starts at 80, the title sits at 85
            // and the two text lines at 105 and 125.
            textOffsetY = -bubbleHeight + 5;
        }
        else
        {
            g.drawRegion(pointerImage, 0, 0, pointerImage.getWidth(),
                    pointerImage.getHeight(), 4, targetX, targetY + 4, 0);
            g.drawImage(bodyImage, bubbleX, targetY + 28, 0);
            g.setColor(16777215);
            g.drawLine(bubbleX, targetY + 28 + bodyImage.getHeight(),
                       bodyImage.getWidth() + bubbleX,
                       targetY + 28 + bodyImage.getHeight());
            g.drawLine(bubbleX + bodyImage.getWidth(), targetY + 28,
                       bubbleX + bodyImage.getWidth(),
                       targetY + 28 + bodyImage.getHeight());

            g.drawLine(bubbleX, targetY + 28, targetX - 1, targetY + 28);
            g.drawLine(targetX + 8, targetY + 28, bubbleX
                       + bodyImage.getWidth(), targetY + 28);
            g.drawLine(bubbleX, targetY + 28, bubbleX,
                       targetY + 28 + bodyImage.getHeight());
            g.drawLine(targetX, targetY + 14, targetX, targetY + 28);
            g.drawLine(targetX + 1, targetY + 15, targetX + 8, targetY + 28);
            textOffsetY = 30;
        }

        g.setColor(0xFCB747);
        TextRenderer.drawText(g, this.title, bubbleX + 2, targetY + textOffsetY, 20);

        // On the first line, only its first charIndex characters show. On the second, the first
        // line is drawn whole above the growing second.
        if (lineOffset == 0)
        {
            drawColoredText(g, font,
                textLines[pageIndex].substring(0, charIndex),
                16777215, bubbleX + 2, targetY + textOffsetY + 20);
        }
        else
        {
            drawColoredText(g, font, textLines[pageIndex], 16777215,
                    bubbleX + 2, targetY + textOffsetY + 20);
            drawColoredText(g, font,
                textLines[pageIndex + 1].substring(0, charIndex),
                16777215, bubbleX + 2,
                targetY + textOffsetY + 20 + lineSpacing);
        }

        // A line of length 5 takes five calls to bring charIndex to 5, and the sixth moves to the
        // next line. After the page's second line or the text's last line, lineOffset is rolled
        // back and pageEnded is set, so later calls change nothing.
        if (charIndex <= textLines[pageIndex + lineOffset].length() - 1)
        {
            charIndex++;

            // skip an "R" marker together with the digit after it; any other R is a letter
            if (lineOffset == 0 && textLines[pageIndex]
                    .substring(charIndex - 1, charIndex).equals("R")
                    && charIndex < textLines[pageIndex].length()
                    && Character.isDigit(textLines[pageIndex].charAt(charIndex)))
            {
                // The parsed value is discarded.
                Integer.parseInt(textLines[pageIndex]
                                 .substring(charIndex, charIndex + 1));
                // A digit after an R is therefore revealed in the same frame as the R. The length
                // check keeps charAt in range when R ends the line.
                charIndex++;
            }

            if (lineOffset == 1
                    && textLines[pageIndex + 1].substring(charIndex - 1, charIndex)
                            .equals("R")
                    && charIndex < textLines[pageIndex + 1].length()
                    && Character.isDigit(textLines[pageIndex + 1].charAt(charIndex)))
            {
                Integer.parseInt(textLines[pageIndex
                                 + 1].substring(charIndex, charIndex + 1));
                charIndex++;
            }
        }
        else
        {
            lineOffset++;

            if ((lineOffset > 1) || (pageIndex + lineOffset > textLines.length - 1))
            {
                lineOffset--;
                pageEnded = true;
            }
            else
            {
                charIndex = 0;
            }
        }
    }

    /**
     * Drops the images and text so the next showBubble rebuilds and rewraps, clears
     * GameScreen.debugMode and restores flow 0 and subState 1. It leaves the typing counters
     * alone, so onKey zeroes them itself.
     */
    public final void reset()
    {
        shortImage = null;
        tallImage = null;
        textLines = null;
        title = null;
        pixels = null;
        bodyImage = null;
        scene = null;
        portrait = null;
        pointerImage = null;
        GameScreen.debugMode = false;
        GameScreen.flow = 0;
        GameScreen.subState = 1;
    }

    /**
     * With GameScreen.debugMode set, either key closes the bubble at once. Otherwise a press sets
     * charIndex to the typing line's last character, so one more drawBubble completes it. Once
     * pageEnded is set, a press turns the page or closes.
     */
    public final void onKey(int keyCode)
    {
        switch (keyCode)
        {
        case -5:
        case 53:

            if (GameScreen.debugMode)
            {
                pageEnded = false;
                lineOffset = 0;
                pageIndex = 0;
                charIndex = 0;
                reset();
            }
            else if (charIndex <= textLines[pageIndex + lineOffset].length() - 1)
            {
                charIndex = textLines[pageIndex + lineOffset].length() - 1;
            }
            else if (pageEnded)
            {
                pageEnded = false;

                // If lines remain after the last one shown, the page advances by two. Otherwise
                // textLines is cleared and bubbleX returns to 40.
                if (pageIndex + lineOffset < textLines.length - 1)
                {
                    pageIndex += 2;
                    lineOffset = 0;
                    charIndex = 0;
                }
                else
                {
                    lineOffset = 0;
                    pageIndex = 0;
                    charIndex = 0;
                    textLines = null;
                    bubbleX = 40;

                    reset();
                }
            }

            return;
        }
    }

    /**
     * Starts the full-screen typed text that drawPanel draws and onKeyBox pages, using the
     * bubble's textLines and counters. closeOnFinish is forced true, so finishing always sets flow
     * back to 0.
     */
    public final void showText(String text)
    {
        textMode = true;

        if (textLines == null)
        {
            textLines = TextRenderer.wrapText(text, bubbleWidth - 15);
        }

        closeOnFinish = true;
        GameScreen.subState = 6;
        GameScreen.flow = 2;

    }

    /**
     * Static, so it needs no instance. Lines are wrapped to 165 pixels and shown on a filled
     * screen until onKeyBox or clearMessage runs.
     */
    public static void showMessage(String text)
    {
        showingBox = true;
        closeOnFinish = true;
        boxLines = TextRenderer.wrapText(text, 165);
        GameScreen.subState = 6;
        GameScreen.flow = 2;
    }

    /**
     * Builds the translucent box for drawPanel's last mode, sized to the wrapped text. Null text
     * keeps the previous lines, width and lastLine. doneClose false leaves flow as it is and stops
     * clearMessage from resetting it.
     */
    public final void setBoxText(String text, boolean doneClose)
    {
        closeOnFinish = doneClose;
        textMode = false;
        showingBox = false;

        if (text != null)
        {
            boxLines = TextRenderer.wrapText(text, 165);
            boxTextWidth = 165;
            lastLine = boxLines.length - 1;
        }

        // With text set, 165 / 10 * 10 + 20 gives a width of 180; before any text, 15 gives 30.
        // Three lines give lastLine 2 and a height of 25 + 40 = 65.
        boxWidth = (boxTextWidth / 10 * 10 + 20);
        boxHeight = 25 + lastLine * 20;

        boxPixels = new int[boxWidth * boxHeight];
        for (int i = 0; i < boxPixels.length; i++)
        {
            boxPixels[i] = 0xAA1C1C1C;
        }

        boxImage = Image.createRGBImage(boxPixels, boxWidth, boxHeight, true);
        GameScreen.subState = 6;

        if (doneClose)
        {
            GameScreen.flow = 2;
        }

        boxPixels = null;
    }

    /**
     * Picks one mode by priority: the full-screen message while showingBox is set, then typed text
     * while textMode is set, else the box.
     */
    public final void drawPanel(Graphics g)
    {
        g.setFont(GameData.font);

        if (showingBox)
        {
            g.setFont(GameData.font);
            g.setColor(0xFF4040);
            g.fillRect(0, 0, GameData.screenWidth,
                    GameData.screenHeight);
            g.setColor(0xffffff);
            TextRenderer.drawLines(g, boxLines, 45, 30, 210,
                    200);
        }
        else
        {
            if (textMode)
            {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

                // Typing runs as in drawBubble, with lines at y 130 and 150, but without the R
                // handling.
                if (lineOffset == 0)
                {
                    g.setColor(0xffffff);
                    TextRenderer.drawText(g, textLines[pageIndex].substring(0, charIndex), 10, 130, 20);
                }
                else
                {
                    g.setColor(0xffffff);
                    TextRenderer.drawText(g, textLines[pageIndex], 10, 130, 20);
                    g.setColor(0xffffff);
                    TextRenderer.drawText(g, textLines[pageIndex + 1].substring(0, charIndex), 10, 150, 20);
                }

                if (charIndex <= textLines[pageIndex + lineOffset].length() - 1)
                {
                    charIndex++;
                }
                else
                {
                    lineOffset++;

                    if ((lineOffset > 1) || (pageIndex + lineOffset > textLines.length - 1))
                    {
                        lineOffset--;
                        pageEnded = true;
                    }
                    else
                    {
                        charIndex = 0;
                    }
                }
            }
            else
            {
                // Shift binds more loosely than minus, so x is (screenWidth - boxWidth) / 2. A
                // 240-wide screen and a 180-wide box give 30.
                g.drawImage(boxImage, GameData.screenWidth - boxWidth >> 1, 150, 0);
                g.setColor(0xffffff);
                g.drawRect(GameData.screenWidth - boxWidth >> 1, 150,
                           boxWidth, boxHeight);
                g.setFont(GameData.font);

                for (int i = 0; i < boxLines.length; i++)
                {
                    g.setColor(0xffffff);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each line is centred, 20
                    // pixels apart from y 153.
                    TextRenderer.drawText(g, boxLines[i], GameData.screenWidth >> 1, 153 + i * 20, 17);
                }
            }
        }
    }

    /**
     * With the message showing or outside typed-text mode, one press clears everything. Typed text
     * completes a line or turns a page as onKey does, and after its last page clearMessage runs.
     */
    public final void onKeyBox(int keyCode)
    {
        switch (keyCode)
        {
        case -5:
        case 53:
            if (!textMode || showingBox)
            {
                clearMessage();
            }
            else if (charIndex <= textLines[pageIndex + lineOffset].length() - 1)
            {
                charIndex = textLines[pageIndex + lineOffset].length() - 1;
            }
            else if (pageEnded)
            {
                pageEnded = false;

                if (pageIndex + lineOffset < textLines.length - 1)
                {
                    pageIndex += 2;
                    lineOffset = 0;
                    charIndex = 0;
                }
                else
                {
                    lineOffset = 0;
                    pageIndex = 0;
                    charIndex = 0;
                    textLines = null;
                    bubbleX = 40;
                    clearMessage();
                }
            }
        }
    }

    /**
     * Drops box and text data. flow returns to 0 only when closeOnFinish is set, while subState
     * always returns to 1.
     */
    public static void clearMessage()
    {
        boxPixels = null;
        boxLines = null;
        boxImage = null;
        showingBox = false;
        textLines = null;

        if (closeOnFinish)
        {
            GameScreen.flow = 0;
        }

        GameScreen.subState = 1;
    }

    // '&' and '~' switch the text colour, '/' restores the base colour
    private void drawColoredText(Graphics g, Font font, String text, int color,
                                 int x, int y)
    {
        g.setColor(color);
        boolean hasMarker = false;
        int pos;

        for (pos = 0; pos < text.length(); pos++)
        {
            if (text.charAt(pos) == '&' || text.charAt(pos) == '~' || text.charAt(pos) == '/')
            {
                hasMarker = true;
                break;
            }
        }

        if (hasMarker)
        {
            StringBuffer[] glyphs = new StringBuffer[text.length()];

            for (int i = 0; i < glyphs.length; i++)
            {
                glyphs[i] = new StringBuffer();
            }

            int len = text.length();

            for (int k = 0; k < len; k++)
            {
                glyphs[k].append(text.charAt(k));
            }

            int drawX = x;

            // Markers are not drawn and take no width; other characters advance x by their
            // charWidth. For example, "a&b/c" draws a in the base colour, b in the '&' colour and
            // c in the base colour again.
            for (int j = 0; j < len; j++)
            {
                if (glyphs[j].toString().equals("&")
                        || glyphs[j].toString().equals("~")
                        || glyphs[j].toString().equals("/"))
                {
                    if (glyphs[j].toString().equals("&"))
                    {
                        g.setColor(0xFF3BBCFF);
                    }
                    else if (glyphs[j].toString().equals("~"))
                    {
                        g.setColor(0x04DDFD);
                    }
                    else if (glyphs[j].toString().equals("/"))
                    {
                        g.setColor(color);
                    }
                }
                else
                {
                    g.drawString(glyphs[j].toString(), drawX, y, 20);
                    drawX += font.charWidth(glyphs[j].charAt(0));
                }
            }
        }
        else
        {
            g.drawString(text, x, y, 20);
        }
    }
}
