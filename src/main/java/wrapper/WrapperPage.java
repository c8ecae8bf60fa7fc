package wrapper;

import java.io.IOException;

/**
 * The page of the wrapper under the names the logic calls it by
 * (AppBase.page, AppController.getPage()); PageHolder is the one kind.
 */
public interface WrapperPage extends UiCallback {

    /** = setModel(String[]): [0] error text, [1] icon, [2] title, [3] send-to-friend, [4] logo image */
    public void setLines(String[] lines);

    public void setDataProvider(DataProvider provider);

    /** = setState */
    public void sendCommand(short state) throws IOException;

    /** = setState */
    public void setStep(short state) throws IOException;

    /** = setStateData */
    public void showCodes(int[] codes, short state);

    /** = setStateData */
    public void setCommandData(Object data, short state);
}
