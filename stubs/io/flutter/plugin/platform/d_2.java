// Stand-in for Flutter's platform plugin: reaches the platform channel's method sender through b.b.channel.
package io.flutter.plugin.platform;

public final class d_2 {
    public final Delegate b;

    public d_2(Object channel) {
        this.b = new Delegate(new Channel(channel));
    }

    public static final class Delegate {
        public final Channel b;

        Delegate(Channel b) {
            this.b = b;
        }
    }

    public static final class Channel {
        public final Object channel;

        Channel(Object channel) {
            this.channel = channel;
        }
    }
}
