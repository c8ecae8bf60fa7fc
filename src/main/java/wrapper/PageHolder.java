package wrapper;

/**
 * UiStateController under the names the logic uses; setModel also takes
 * the command handler the pages send their commands to.
 */
public class PageHolder extends UiStateController implements WrapperPage {

    public void setModel(Object model) {
        if (model instanceof CommandHandler) {
            useCommandHandler((CommandHandler) model);
        } else {
            super.setModel(model);
        }
    }

    public void setLines(String[] lines) {
        super.setModel(lines);
    }

    public void setDataProvider(DataProvider provider) {
        setContentSource(provider);
    }

    public void sendCommand(short state) {
        setState(state);
    }

    public void setStep(short state) {
        setState(state);
    }

    public void showCodes(int[] codes, short state) {
        setStateData(codes, state);
    }

    public void setCommandData(Object data, short state) {
        setStateData(data, state);
    }
}
