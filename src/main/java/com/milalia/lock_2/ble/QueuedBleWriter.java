/*
 * Sends BLE writes either at once or through a FIFO queue that keeps at most one response-awaiting
 * write in flight. A queued write goes out immediately when nothing is pending. A write that needs
 * a response stays at the head until completeOne removes it and sends the next one. A write that
 * needs none is sent, removed and followed straight away. The queue and the waitingForResponse
 * flag share the object's monitor, and reset drops everything without sending.
 */
package com.milalia.lock_2.ble;

import java.util.ArrayDeque;
import java.util.Queue;

class QueuedBleWriter {

    interface Sender {
        void send(byte[] data);
    }

    private static final class PendingWrite {
        private final byte[] data;
        private final boolean waitForResponse;
        private final Runnable onSubmitted;

        private PendingWrite(byte[] data, boolean waitForResponse, Runnable onSubmitted) {
            this.data = data;
            this.waitForResponse = waitForResponse;
            this.onSubmitted = onSubmitted;
        }
    }

    private final Queue<PendingWrite> queue = new ArrayDeque<>();
    private boolean waitingForResponse;

    synchronized void send(byte[] data, boolean queued, Sender sender) {
        sendInternal(data, queued, true, sender, null);
    }

    synchronized void sendWithoutResponse(byte[] data, boolean queued, Sender sender, Runnable onSubmitted) {
        sendInternal(data, queued, false, sender, onSubmitted);
    }

    /**
     * Null data or a null sender is silently ignored, so no write happens and no callback runs.
     */
    private void sendInternal(byte[] data, boolean queued, boolean waitForResponse, Sender sender, Runnable onSubmitted) {
        if (data == null || sender == null) {
            return;
        }
        if (!queued) {
            sender.send(data);
            if (onSubmitted != null) {
                onSubmitted.run();
            }
            return;
        }

        queue.offer(new PendingWrite(data, waitForResponse, onSubmitted));
        if (!waitingForResponse) {
            sendNextLocked(sender);
        }
    }

    /**
     * Does nothing unless a write is pending, so a stray or duplicate completion cannot drop a
     * queued entry.
     */
    synchronized void completeOne(Sender sender) {
        if (!waitingForResponse) {
            return;
        }
        if (!queue.isEmpty()) {
            queue.poll();
        }
        waitingForResponse = false;
        sendNextLocked(sender);
    }

    synchronized void reset() {
        queue.clear();
        waitingForResponse = false;
    }

    synchronized boolean isWaitingForResponse() {
        return waitingForResponse;
    }

    synchronized int size() {
        return queue.size();
    }

    private void sendNextLocked(Sender sender) {
        PendingWrite next = queue.peek();
        if (next == null) {
            return;
        }
        waitingForResponse = true;
        sender.send(next.data);
        if (!next.waitForResponse) {
            queue.poll();
            waitingForResponse = false;
            if (next.onSubmitted != null) {
                next.onSubmitted.run();
            }
            // onSubmitted may re-enter this object on the same thread and start a
            // response-awaiting write, so the flag is checked again. Otherwise consecutive
            // no-response writes drain in one call, e.g. three queued ones all go out.
            if (!waitingForResponse) {
                sendNextLocked(sender);
            }
        }
    }

}
