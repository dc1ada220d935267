package tasks;

/** Told when a CompletionTask finishes. */
public interface CompletionListener {
    void onResult(CompletionTask task);
}
