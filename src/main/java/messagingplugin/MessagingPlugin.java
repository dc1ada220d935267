package messagingplugin;

/** The messaging plugin registered with the Dart side. */
public class MessagingPlugin {
}
