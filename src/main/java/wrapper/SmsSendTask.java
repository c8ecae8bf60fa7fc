/*
 * The constructor stores the number and text and then starts the thread itself, so each new
 * instance sends exactly once.
 */
package wrapper;

/**
 * Sends a purchase SMS in its own thread (started on creation) and posts
 * 32 (sent) or 33 (failed).
 */
class SmsSendTask extends Thread {

    private final SmsPurchaseFlow flow;
    private final String number;
    private final String text;

    SmsSendTask(SmsPurchaseFlow flow, String number, String text) {
        this.flow = flow;
        this.number = number;
        this.text = text;
        start();
    }

    public void run() {
        AppController controller = SmsPurchaseFlow.getContext(flow);
        // Without a controller the SMS is not sent and no result event is posted.
        if (controller == null) {
            return;
        }
        short result;
        try {
            SmsSender sender = controller.getSender();
            sender.setDestination(number);
            sender.write(text);
            result = 32;
        } catch (Throwable t) {
            result = 33;
        }
        controller.postEvent(new AppEvent(result));
    }
}
