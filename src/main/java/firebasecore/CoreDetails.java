package firebasecore;

/** The result of a pigeon call that returns an app's details. */
public class CoreDetails {
}
