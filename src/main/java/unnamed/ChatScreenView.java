/*
 * Full-screen chat container that routes keys between a scroll view and a message panel, both
 * found among its children by fixed tags. Above the children it paints a timer caption while
 * popupVisible is set, and a centered fade image. setFade installs the image and starts ticks, and
 * animate drops it when its time is up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ChatScreenView extends WidgetGroup
{
    private ChatScreen owner;
    private ImageRef fade;
    boolean closing;

    public ChatScreenView(ChatScreen owner)
    {
        super(true);
        this.owner = owner;
        tag = 718406646;
        widthSpec = 16777215;
        heightSpec = 16777215;
        closing = false;
        navigable = false;
    }

    public final void open()
    {
        // Nothing in this class resets closing, so after open every key and pointer event is
        // consumed before reaching the children.
        closing = true;
        setFade(new ImageRef(4, 0x7fffffff));
        invalidate();
    }

    /**
     * Releases the previous fade, stamps the new one with the current time and loads its image by
     * kind if none is attached. A kind outside 0..4 leaves image null, so paint draws nothing;
     * passing null clears the overlay.
     */
    public final void setFade(ImageRef fade)
    {
        if (this.fade != null)
        {
            this.fade.release();
        }
        if ((this.fade = fade) != null)
        {
            fade.time = System.currentTimeMillis();
            if (fade.image == null)
            {
                switch(fade.kind)
                {
                case 0: fade.image = ChatSprites.loadKissSprite(); break; // kiss
                case 1: fade.image = ChatSprites.loadSlimeSprite(); break; // slime
                case 2: fade.image = ChatSprites.loadSlugSprite(); break; // slug
                case 3: fade.image = ChatSprites.loadValentineSprite(); break; // valentine
                case 4: fade.image = ChatSprites.loadCrackSprite(); break; // crack
                }
            }
        }
        scheduleTick(0);
        invalidate();
    }

    public final boolean handlePointer(int action, int x, int y)
    {
        if (closing)
        {
            return true;
        }

        return super.handlePointer(action, x, y);
    }

    public final boolean handleKey(int keyState, int keycode)
    {
        if (closing)
        {
            return true;
        }
        // Only presses with keyState 0 of fire and of key code 48, the MIDP code for the 0 key,
        // are handled here; all else goes to the superclass.
        if (keycode == RenderCanvas.gameFire &&
                keyState == 0)
        {
            ScrollView scrollView;

            if ((scrollView = (ScrollView)findChildByTag(
                        181789952)) != null
                    && scrollView.selectMode)
            {
                scrollView.handleKey(keyState, keycode);
                return true;
            }

            if (owner.menuCommand != null)
            {
                owner.handleEvent(null, owner.menuCommand.id, owner.menuCommand.getArgs());
            }
            RenderCanvas.requestRedraw();
            return true;
        }
        else if (keycode == 48 && keyState == 0)
        {
            // Key 0 toggles: the first press stores the scroll view's child index in excludedIndex
            // and sets popupVisible, and the next resets both. With no tagged child nothing
            // changes.
            if (excludedIndex == -1)
            {
                for(int i = 0; i < childCount; i++)
                {
                    if (children[i].tag == 181789952)
                    {
                        excludedIndex = i;
                        popupVisible = true;
                        break;
                    }
                }
            }
            else
            {
                excludedIndex = -1;
                popupVisible = false;
            }
            relayout();
            RenderCanvas.requestRedraw();
            return true;
        }
        return super.handleKey(keyState, keycode);
    }

    private boolean popupVisible = false;
    /**
     * Cached by setBounds for paint; stays -1 until a child with the scroll view's tag is seen.
     */
    private int scrollViewIndex = -1;

    public final void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        for (int i = 0; i < childCount; i++)
        {
            if (children[i].tag == 181789952)
            {
                scrollViewIndex = i;
                return;
            }
        }
    }

    /**
     * Moves focus to the scroll view or to the message panel (the parent of the child tagged
     * 975811233) and flips their checked states to match. Other widgets change nothing, and true
     * is always returned.
     */
    public final boolean bubbleAction(Widget widget)
    {
        Widget scrollView = findChildByTag(181789952);
        Widget messagePanel = (Widget)(findChildByTag(975811233)).parent;
        if (widget == scrollView)
        {
            messagePanel.bubbleEvent(messagePanel);
            messagePanel.children[0].bubbleEvent(null);
            focused = scrollView;
            scrollView.setChecked(true);
            messagePanel.setChecked(false);
        }
        else if (widget == messagePanel || widget == messagePanel.children[0])
        {
            scrollView.bubbleEvent(scrollView);
            focused = messagePanel;
            scrollView.setChecked(false);
            messagePanel.setChecked(true);
            messagePanel.children[0].setChecked(true);
        }
        return true;
    }

    public final void animate(long ms)
    {
        super.animate(ms);

        if (fade != null)
        {
            // ms is compared with a currentTimeMillis stamp, so it must be on that clock. Past
            // time + limit the fade is marked held and released, a held fade is dropped, and ticks
            // repeat every 100 ms while one exists.
            if (ms >= fade.time + fade.limit)
            {
                fade.held = true;
                fade.release();
            }
            if (fade.held)
            {
                fade = null;
                invalidate();
            }
            scheduleTick(100);
        }
    }

    public final void paint(Graphics g)
    {
        super.paint(g);

        if (popupVisible && scrollViewIndex != -1)
        {
            ScrollView scrollView = (ScrollView)children[scrollViewIndex];

            if (scrollView.timerActive)
            {
                AppFont font = scrollView.font;
                String text = scrollView.timerText;
                // The caption box is right-aligned 6 px from the edge and 4 px above the bottom;
                // width 176 with a 30 px caption gives x = 140 and an outline 34 px wide.
                int textWidth = font.stringWidth(text),
                    x = (width - textWidth - 6),
                    y =(height-font.lineHeight - 4);
                g.setColor(0x000000);
                g.drawRect(x, y, textWidth+4, font.lineHeight+2);
                g.setColor(15658734); /*Color(0xEEEEEE)*/
                g.fillRect(x + 1, (y+1), (textWidth + 3), (font.lineHeight+1));
                g.setColor(4473924);
                font.drawString(g, text, x + 2, y+1);
            }
        }

        if (fade != null)
        {
            if (fade.image != null)
            {
                fade.image.draw(g, (width - fade.image.width) / 2, (height - fade.image.height) / 2);
            }
        }
    }
}
