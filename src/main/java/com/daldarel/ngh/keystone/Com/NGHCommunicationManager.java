/*
 * Runs request/response commands with a hub through an FTDIManager, one at a time.
 * sendCommandWithResponse records a Job under the frame's first key and queues the frame. A
 * background thread takes a frame whenever none is pending, hands it to FTDIManager and starts a
 * 400 ms timer. Each frame received back is either an alert for the alert listener or the response
 * to the current command. That response, or the timer's expiry, finishes the key's Job, reports to
 * its listener and clears pendingMessage so the next frame can go out.
 */
package com.daldarel.ngh.keystone.Com;

import android.content.Context;
import android.media.ResourceBusyException;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class NGHCommunicationManager {
    /**
     * Serves as both the duration and the tick interval of timeoutTimer.
     */
    private static final long COMM_TIMEOUT_MS = 400;
    private static final boolean DEBUG = true;
    private static final String TAG = "NGHCommunicationManager";
    OnAlertListener mAlertListener;
    /**
     * Frame the worker last took from the queue; responses and timeouts are attributed to it, and
     * its first key selects the Job.
     */
    FCFrame mCurrentCommand;
    FTDIManager mFTDIManager;
    ComWorkerThread mComWorkerThread;
    Queue<FCFrame> mSendingQueue = new LinkedList<>();
    /**
     * True from when the worker takes a frame until its response or timeout finishes the Job;
     * while it is true the worker sends nothing.
     */
    private volatile boolean pendingMessage = false;
    private CountDownTimer timeoutTimer;
    /**
     * One Job per command key, filled by resetResponsesQueue from FCFrame.getCommandsList.
     */
    private HashMap<String, Job> m_responsesArrived;

    public interface OnAlertListener {
        void onAlert(FCFrame frame);
    }

    public interface OnCommandResultListener {
        void onResult(boolean success, FCFrame command, FCFrame response);
    }

    /**
     * State for one command key: whether it awaits a result, the frame sent and the listener to
     * call once it finishes.
     */
    class Job {
        boolean inProgress;
        FCFrame command;
        OnCommandResultListener mCmdResListener;

        public Job(boolean inProgress, FCFrame command, OnCommandResultListener listener) {
            this.inProgress = inProgress;
            this.command = command;
            this.mCmdResListener = listener;
        }

        public boolean getProgress() {
            return this.inProgress;
        }

        public void setProgress(boolean inProgress) {
            this.inProgress = inProgress;
        }
    }

    private class ComWorkerThread extends Thread {
        private ComWorkerThread() {
        }

        public void run() {
            try {
                // Sends one queued frame at a time and waits for its response or timeout
                while (true) {
                    // The queue lock is the same one the reset methods and the enqueue take, so a
                    // reset cannot interleave with taking a frame.
                    synchronized (mSendingQueue) {
                        if (!NGHCommunicationManager.this.pendingMessage) {
                            if (NGHCommunicationManager.this.mSendingQueue.size() > 0) {
                                NGHCommunicationManager manager = NGHCommunicationManager.this;
                                manager.pendingMessage = true;
                                manager.mCurrentCommand = manager.mSendingQueue.poll();
                                if (mCurrentCommand != null) {
                                    mFTDIManager.insertFrameToSend(mCurrentCommand);
                                }
                                // The timer starts only after the frame is handed to FTDIManager,
                                // so the 400 ms are counted from the hand-off.
                                NGHCommunicationManager.this.timeoutTimer.start();
                            }
                        }
                    }
                    // Polls every 20 ms instead of waiting on a signal, so a queued frame can wait
                    // up to about 20 ms after the previous one finishes.
                    SystemClock.sleep(20);
                }
            } catch (Exception e) {
                Log.i(NGHCommunicationManager.TAG, "Com Worker Thread exception");
                e.printStackTrace();
            }
        }
    }

    public NGHCommunicationManager(Context context, FTDIManager ftdiManager) {
        this.mFTDIManager = ftdiManager;
        // Because the period equals the timeout, onTick does nothing and onFinish fires 400 ms
        // after start unless cancel comes first.
        this.timeoutTimer = new CountDownTimer(COMM_TIMEOUT_MS, COMM_TIMEOUT_MS) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // Uses the current command's first key, the same key under which
                // sendCommandWithResponse stored the Job; the null frame makes the listener report
                // failure.
                String key = mCurrentCommand.getKeys().get(0);
                Log.i(NGHCommunicationManager.TAG, "timeout: " + key);
                setJobAsFinished(key, null);
            }
        };
        this.mFTDIManager.registerCmdReceiveListener(new FTDIManager.OnCmdReadListener() {
            public void onCommandReceived(FCFrame frame) {
                manageReceivedFrame(frame);
            }
        });
        this.m_responsesArrived = new HashMap<>();
        // Both queues are reset here, before the worker starts, so a command sent right after
        // construction is kept.
        resetRequestsQueue();
        resetResponsesQueue();
        this.mComWorkerThread = new ComWorkerThread();
        this.mComWorkerThread.start();
    }

    public void setAlertListener(OnAlertListener onAlertListener) {
        this.mAlertListener = onAlertListener;
    }

    /**
     * Precondition: the frame's first key must be one that resetResponsesQueue registered, since
     * its Job is read without a null check.
     */
    public void sendCommandWithResponse(FCFrame frame, OnCommandResultListener onCommandResultListener) throws ResourceBusyException {
        String key = frame.getKeys().get(0);
        if (!this.mFTDIManager.isConnected()) {
            throw new ResourceBusyException("Hub not connected");
        } else if (!this.m_responsesArrived.get(key).getProgress() || key.contains("PAN_CONFIG") || key.contains("EUD_POWER")) {
            // The check runs before adding, so the queue can hold up to 21 frames. A call that
            // finds 21 queued clears both queues, dropping every pending Job, and then throws.
            if (this.mSendingQueue.size() > 20) {
                resetRequestsQueue();
                resetResponsesQueue();
                throw new ResourceBusyException("Too many commands pending. Try later");
            }
            this.m_responsesArrived.put(key, new Job(true, frame, onCommandResultListener));
            synchronized (this.mSendingQueue) {
                this.mSendingQueue.add(frame);
            }
        } else {
            throw new ResourceBusyException("Command already pending " + key);
        }
    }

    private void manageReceivedFrame(FCFrame frame) {
        // A frame counts as an alert only when its first key is ALERT and it has further keys; any
        // other frame is taken as the response to mCurrentCommand whatever its keys.
        if (frame.getKeys().get(0).equals("ALERT") && frame.getKeys().size() > 1) {
            if (this.mAlertListener != null) {
                this.mAlertListener.onAlert(frame);
            }
        } else if (this.mCurrentCommand != null) {
            String key = this.mCurrentCommand.getKeys().get(0);
            Log.i(TAG, "received: " + key);
            // Cancelled before finishing so that the response does not also fire the timeout
            // failure. An alert leaves the timeout running for the pending command.
            timeoutTimer.cancel();
            setJobAsFinished(key, frame);
        }
    }

    public void resetRequestsQueue() {
        synchronized (this.mSendingQueue) {
            this.pendingMessage = false;
            // Clearing pendingMessage lets the worker send the next frame at once, even while a
            // response to the current command may still arrive.
            this.mSendingQueue.clear();
        }
    }

    /**
     * Removes only queued frames with this first key; a frame already sent and its Job are left as
     * they are.
     */
    public void resetRequestsQueue(String key) {
        synchronized (this.mSendingQueue) {
            Iterator<FCFrame> iterator = this.mSendingQueue.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getKeys().get(0).equals(key)) {
                    iterator.remove();
                }
            }
        }
    }

    public void resetResponsesQueue() {
        // Replaces every Job with an idle one that has no listener, so listeners of commands still
        // awaiting a result are never called.
        for (String key : FCFrame.getCommandsList()) {
            Job job = new Job(false, null, null);
            this.m_responsesArrived.put(key, job);
        }
    }

    private void setJobAsFinished(String key, FCFrame frame) {
        boolean success = false;
        // Cleared first so the worker may send the next frame; the listener runs afterwards, on
        // whichever thread delivered the response or the timeout.
        this.pendingMessage = false;
        Job job = this.m_responsesArrived.get(key);
        if (job != null) {
            job.setProgress(false);
            this.m_responsesArrived.put(key, job);
            if (job.mCmdResListener != null) {
                OnCommandResultListener onCommandResultListener = job.mCmdResListener;
                if (frame != null) {
                    success = true;
                }
                // Reports mCurrentCommand as the command, with success true only when a response
                // frame arrived; after a timeout the response argument is null.
                onCommandResultListener.onResult(success, this.mCurrentCommand, frame);
            }
        }
    }
}
