package firebasecore;

/** The result of a pigeon call that returns an initialized app. */
public class CoreResult {
}
