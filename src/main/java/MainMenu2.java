/**
 * Main menu screen driven by numbered events: 4096 builds the six item labels and title from
 * kor.getText and loads the theme music, 4098 starts that music once per load and arms
 * waitingForInput, 4100 stops and unloads it and drops the labels, and 8215 opens the screen for
 * the chosen item index. The first 2050 event after 4098 shows menuPrompt 0 only once, because
 * waitingForInput is cleared there. musicStarted is static, so the play-once guard is shared by
 * every instance.
 */
public final class MainMenu2 extends MenuScreen {
    static boolean musicStarted;
    boolean waitingForInput;

    @Override
    public final void onEvent(int eventType, int itemIndex, Object payload) {
        switch (eventType) {
        case 256:
            SoundManager.stopAll();
            break;

        case 2050:
            if (this.waitingForInput) {
                this.waitingForInput = false;
                kor.showScreen("menuPrompt", new Integer(0));
            }
            break;

        case 4096:
            this.items = new String[] {
                    kor.getText(9),
                    kor.getText(30),
                    kor.getText(12),
                    kor.getText(10),
                    kor.getText(19),
                    kor.getText(13) };
            this.title = kor.getText(29);
            musicStarted = false;
            SoundManager.load("Theme", "theme.mid", "audio/midi", true);
            setTitle(kor.getText(13));
            break;

        case 4098:
            if (!musicStarted) {
                SoundManager.play("Theme");
                musicStarted = true;
            }

            this.waitingForInput = true;
            break;

        case 4100:
            // The Theme sound is released only when music is enabled, but it is unloaded in every
            // case.
            if (SoundManager.isMusicEnabled()) {
                SoundManager.stopAll();
                SoundManager.release("Theme");
                musicStarted = false;
            }

            SoundManager.unload("Theme");
            this.items = null;
            this.title = null;
            break;

        case 8215:
            switch (itemIndex) {
            case 0:
                // Bits 1 and 2 of optionFlags choose between prompt 8 and prompt 4 for the first
                // item.
                if ((blocksGame.optionFlags & 6) != 0)
                    kor.showScreen("menuPrompt", new Integer(8));
                else
                    kor.showScreen("menuPrompt", new Integer(4));
                break;

            case 1:
                kor.showScreen("menuOption", new Integer(0));
                break;

            case 2:
                kor.showScreen("menuPrompt", new Integer(7));
                break;

            case 3:
                kor.showScreen("menuPrompt", new Integer(3));
                break;

            case 4:
                kor.showScreen("destText", new Integer(2));
                break;

            case 5:
                kor.showScreen("menuPrompt", new Integer(0));
            }

            break;
        }
    }

    public MainMenu2(int style) {
        this.style = style;
    }
}
