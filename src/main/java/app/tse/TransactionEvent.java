package app.tse;

// Transaction event carried in the transaction command
public enum TransactionEvent {
  START(0),
  UPDATE(1),
  FINISH(2);
  /**
   * The byte written in the event field of the 0x90 command.
   */
  private final int code;

  private TransactionEvent(int code) {
    this.code = code;
  }

  public final int getCode() {
    return this.code;
  }
}
