// Stand-in for Forge's NetworkEvent: the context a received packet is handled in.
package net.minecraftforge.network;

public class NetworkEvent {
    public static class Context {
        /** Runs the work on the client thread, which is the only thread here. */
        public void enqueueWork(Runnable work) {
            work.run();
        }

        /** Nothing waits on the mark here. */
        public void setPacketHandled(boolean handled) {}
    }
}
