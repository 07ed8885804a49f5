package sync;

public interface CommandHandler {
}
