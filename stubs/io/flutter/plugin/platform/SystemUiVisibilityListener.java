// Stand-in for Flutter's platform plugin's system UI visibility listener: reaches the platform channel's method
// sender through plugin.platformChannel.channel.
package io.flutter.plugin.platform;

public final class SystemUiVisibilityListener {
    public final PlatformPlugin plugin;

    public SystemUiVisibilityListener(Object channel) {
        this.plugin = new PlatformPlugin(new PlatformChannel(channel));
    }

    public static final class PlatformPlugin {
        public final PlatformChannel platformChannel;

        PlatformPlugin(PlatformChannel platformChannel) {
            this.platformChannel = platformChannel;
        }
    }

    public static final class PlatformChannel {
        public final Object channel;

        PlatformChannel(Object channel) {
            this.channel = channel;
        }
    }
}
