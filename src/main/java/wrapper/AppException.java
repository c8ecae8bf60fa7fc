package wrapper;

public class AppException extends AppEvent {

  /** Ausnahme, die zum Fehler geführt hat. */
  private Throwable cause;

  public AppException(Throwable ex) {
    super((short) -3);
    cause = ex;
  }

}
