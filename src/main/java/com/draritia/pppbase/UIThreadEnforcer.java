package com.draritia.pppbase;

import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Actively enforces UI thread contract by monitoring thread activity
 * and reporting violations when non-UI threads attempt view operations.
 * 
 * Uses a monitoring thread and a main looper idle handler that sample all
 * threads during their runtime to detect UI thread violations, and also
 * switches on Android's built-in ViewRootImpl debug flags.
 */
public abstract class UIThreadEnforcer {
    /**
     * Set by the first install() and read by the monitor loop before each pass. Nothing here
     * clears it, so the loop ends only when interrupted.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    
    /**
     * Installs the UI thread enforcer.
     */
    public static void install() {
        // getAndSet lets only the first caller, on any thread, see false. Later calls return
        // before a second monitor thread or idle handler is added.
        if (running.getAndSet(true)) {
            return; // Already installed
        }
        
        // Start monitoring thread to sample all threads
        startMonitorThread();
        
        // Install looper idle handler as an additional check point
        installLooperMonitor();
        
        // Enable Android's built-in debug flags
        enableDebugFlags();
        
        Util.logDebug("UIThreadEnforcer installed - actively monitoring for UI thread violations");
    }
    
    /**
     * Checks all active threads for UI thread violations.
     * This samples non-UI threads during their runtime to detect if they're
     * calling view methods.
     */
    private static void checkAllThreads() {
        // activeCount is only an estimate, so the array gets twice that many slots for threads
        // started in between. With 12 active threads it has 24 slots. enumerate drops threads that
        // don't fit and fills just the first actualCount entries.
        int count = Thread.activeCount();
        Thread[] threads = new Thread[count * 2]; // Get extra in case more threads spawn
        int actualCount = Thread.enumerate(threads);
        
        // View calls on the main thread are the allowed case, so only the other threads are
        // sampled.
        Thread mainThread = Looper.getMainLooper().getThread();
        
        // Each stack is a separate snapshot. A thread that has ended by then yields an empty
        // stack, which checkThread treats as not an app thread.
        for (int i = 0; i < actualCount; i++) {
            Thread thread = threads[i];
            if (thread == null || thread == mainThread) {
                continue;
            }
            
            // Check this thread's current stack trace
            StackTraceElement[] stack = thread.getStackTrace();
            checkThread(thread, stack);
        }
    }
    
    
    /**
     * Checks a specific thread's stack trace for UI thread violations.
     */
    private static void checkThread(Thread thread, StackTraceElement[] stack) {
        // Skip system threads
        String threadName = thread.getName();
        // Binder pool threads are skipped by name prefix, in either capitalisation.
        if (threadName.startsWith("binder:") || 
            threadName.startsWith("Binder:")) {
            return;
        }
        
        // Check if this is an app thread (starts with our package name)
        boolean isAppThread = false;
        // Only a sample that has a frame in the app's package goes on. The same thread is skipped
        // while it is running only framework code.
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith("com.draritia")) {
                isAppThread = true;
                break;
            }
        }
        
        if (!isAppThread) {
            return; // Not our app thread, skip it
        }
        
        // Look through the stack for the pattern: app code -> view class mutator
        StackTraceElement appCode = null;
        
        // Frames run from the innermost call outward. An IME frame met before any reported mutator
        // ends the check for this thread, even if a mutator appears further out.
        for (StackTraceElement frame : stack) {
            String className = frame.getClassName();
            String methodName = frame.getMethodName();
            
            // Skip IME-related frames
            if (className.contains("InputMethodManager") ||
                className.contains("IInputMethod") ||
                className.contains("ImeTracker")) {
                return; // This thread is doing IME work, skip entirely
            }
            
            // Check if this is a view mutator call on a view class
            if (isViewClassCall(className, methodName)) {
                // This is a view class method that mutates UI state
                // Check if this is actually a mutator (not just a getter)
                if (isViewMutator(className, methodName)) {
                    // Find the first app frame in the stack
                    for (int i = 0; i < stack.length; i++) {
                        // The identity match finds the index of the matched frame. Later entries
                        // are its callers, so appCode becomes the nearest app-package caller of
                        // the view call.
                        if (stack[i] == frame) {
                            // Look for the next app frame after this view call
                            for (int j = i + 1; j < stack.length; j++) {
                                if (stack[j].getClassName().startsWith("com.draritia")) {
                                    appCode = stack[j];
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    
                    // A mutator frame with no app caller further out is not reported, and the scan
                    // moves on to the next frame.
                    if (appCode != null) {
                        reportViolation(thread, appCode);
                        return; // Found one, stop checking this thread
                    }
                }
            }
        }
    }
    
    /**
     * Installs a monitor on the main looper's message queue.
     * This provides an additional check point for violations.
     */
    private static void installLooperMonitor() {
        try {
            Looper mainLooper = Looper.getMainLooper();
            // The queue is read through a private field. If the field or method is missing, the
            // exception is logged and install() carries on without the idle check.
            Field mQueueField = Looper.class.getDeclaredField("mQueue");
            mQueueField.setAccessible(true);
            Object messageQueue = mQueueField.get(mainLooper);
            
            // Add an idle handler to periodically check for violations
            Method addIdleHandler = messageQueue.getClass().getDeclaredMethod(
                "addIdleHandler", MessageQueue.IdleHandler.class);
            addIdleHandler.setAccessible(true);
            
            // The idle handler runs on the main thread, so these scans take place while the main
            // queue has no pending work.
            addIdleHandler.invoke(messageQueue, new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    // When the UI thread is idle, check if any background threads
                    // are currently executing view methods
                    checkAllThreads();
                    // Returning true keeps the handler registered, so it runs on every idle.
                    // Returning false would remove it after the first call.
                    return true; // Keep the idle handler installed
                }
            });
            
        } catch (Exception e) {
            Util.logDebug("Could not install looper monitor: " + e.getMessage());
        }
    }
    
    /**
     * Try to enable Android's built-in debug flags
     */
    private static void enableDebugFlags() {
        try {
            Class<?> viewRootImplClass = Class.forName("android.view.ViewRootImpl");
            Field[] fields = viewRootImplClass.getDeclaredFields();
            
            // Fields match by name substring, and only boolean ones are set. setBoolean(null, ...)
            // needs a static, writable field. If one match throws, the outer catch skips all
            // remaining fields.
            for (Field field : fields) {
                if (field.getName().contains("DEBUG") || 
                    field.getName().contains("LOCAL_LOGV") ||
                    field.getName().contains("CHECK_THREAD")) {
                    field.setAccessible(true);
                    if (field.getType() == boolean.class) {
                        field.setBoolean(null, true);
                        Util.logDebug("Enabled debug flag: " + field.getName());
                    }
                }
            }
            
            // Also try View.DEBUG_DRAW
            try {
                // This has its own try so that a missing DEBUG_DRAW does not undo the flags
                // already set above.
                Field debugDrawField = View.class.getDeclaredField("DEBUG_DRAW");
                debugDrawField.setAccessible(true);
                debugDrawField.setBoolean(null, true);
            } catch (Exception e) {
                // Ignore
            }
            
        } catch (Exception e) {
            // Ignore
        }
    }
    
    /**
     * Checks if the given class and method represent a mutation of a view class.
     */
    private static boolean isViewClassCall(String className, String methodName) {
        // Check if this is from Android UI framework packages
        if (className.startsWith("android.view.") || 
            className.startsWith("android.widget.")) {
            // These are definitely UI classes - check if the method mutates them
            return isMutatorName(methodName);
        }
        
        // Check for known UI classes that might live elsewhere
        if (className.startsWith("android.app.ProgressDialog") ||
            className.startsWith("android.app.AlertDialog") ||
            className.startsWith("android.app.Dialog")) {
            // For framework classes the result depends only on the method name. Any other class
            // whose name contains Dialog or View counts only if it is a View or a Dialog.
            return isMutatorName(methodName);
        }
        
        // Check for our custom classes that extend UI classes
        if (className.contains("ProgressDialog") || 
            className.contains("Dialog") ||
            className.contains("View")) {
            // A name alone does not make a UI class: a view model or a dialog fragment is not one.
            try {
                Class<?> type = Class.forName(className, false, UIThreadEnforcer.class.getClassLoader());
                return (View.class.isAssignableFrom(type) || android.app.Dialog.class.isAssignableFrom(type))
                        && isMutatorName(methodName);
            } catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Checks if a method name indicates it mutates state (and thus must be called on UI thread)
     */
    private static boolean isMutatorName(String methodName) {
        // These are loose prefix matches, narrowed by isViewMutator. Only set* other than setTag,
        // plus invalidate, requestLayout, show, dismiss, addView and removeView, pass both checks.
        // post and postDelayed never lead to a report.
        return methodName.startsWith("set") ||
               methodName.startsWith("add") ||
               methodName.startsWith("remove") ||
               methodName.equals("invalidate") ||
               methodName.equals("requestLayout") ||
               methodName.equals("show") ||        // For dialogs
               methodName.equals("dismiss") ||     // For dialogs
               methodName.equals("post") ||        // View.post is for UI thread
               methodName.equals("postDelayed");   // View.postDelayed is for UI thread
    }
    
    /**
     * Checks if a method mutates the view and therefore must be called on the UI thread.
     * In Android, view ownership is tied to the thread that created them (the view hierarchy's thread).
     */
    private static boolean isViewMutator(String className, String methodName) {
        // These methods definitely mutate view state and must be called on UI thread
        if (methodName.equals("setText") ||
            methodName.equals("setMessage") ||
            methodName.equals("setProgress") ||
            methodName.equals("setMax") ||
            methodName.equals("setProgressNumberFormat") ||
            methodName.equals("setVisibility") ||
            methodName.equals("invalidate") ||
            methodName.equals("requestLayout") ||
            methodName.equals("show") ||
            methodName.equals("dismiss") ||
            methodName.equals("setImageResource") ||
            methodName.equals("setBackgroundColor") ||
            methodName.equals("addView") ||
            methodName.equals("removeView")) {
            return true;
        }
        
        // Any method starting with "set" on a View class is a mutator
        // (except for setTag)
        if (methodName.startsWith("set") && 
            !methodName.equals("setTag")) {
            // Any set* method except setTag qualifies, whatever the class.
            return true;
        }
        
        return false;
    }
    
    /**
     * Starts a background monitoring thread that samples all threads periodically.
     * This thread runs continuously during the app's lifetime and samples other
     * threads during their execution to detect UI thread violations.
     */
    private static void startMonitorThread() {
        // Any other exception, for example from a thread that ended mid-sample, is swallowed. The
        // 10 ms sleep caps the loop at about 100 scans a second, plus scan time.
        Thread monitor = new Thread(() -> {
            while (running.get()) {
                try {
                    // Sample all threads to check their current state
                    Thread.sleep(10);
                    checkAllThreads();
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    // Continue monitoring even if one check fails
                }
            }
        });
        
        monitor.setName("UIThreadEnforcer-Monitor");
        // Setting daemon status keeps this endless loop from holding the process open.
        monitor.setDaemon(true); // Won't prevent JVM from exiting
        monitor.setPriority(Thread.MAX_PRIORITY); // Run at max priority to sample frequently
        monitor.start();
    }
    
    /**
     * Reports a UI thread violation with detailed diagnostics
     */
    private static void reportViolation(Thread violatingThread, StackTraceElement violationPoint) {
        // The stack is captured again, so it can differ from the one that matched. The marker
        // appears only if violationPoint equals a frame in this capture.
        StackTraceElement[] stack = violatingThread.getStackTrace();
        Looper mainLooper = Looper.getMainLooper();
        
        StringBuilder report = new StringBuilder();
        report.append("\n\n========== UI THREAD VIOLATION DETECTED ==========\n");
        report.append("Only the original thread that created a view hierarchy can touch its views.\n\n");
        
        report.append("Thread Information:\n");
        report.append("  Expected: main (id=").append(mainLooper.getThread().getId()).append(")\n");
        report.append("  Calling: ").append(violatingThread.getName())
              .append(" (id=").append(violatingThread.getId()).append(")\n\n");
        
        report.append("Violation Point:\n");
        report.append("  ").append(violationPoint.getClassName())
              .append(".").append(violationPoint.getMethodName())
              .append(" (line ").append(violationPoint.getLineNumber()).append(")\n\n");
        
        report.append("Full Stack Trace of Violating Thread:\n");
        for (int i = 0; i < stack.length; i++) {
            StackTraceElement element = stack[i];
            report.append("  at ").append(element.getClassName())
                  .append(".").append(element.getMethodName());
            
            // Line numbers of zero or below are left out and only the file name is printed.
            if (element.getFileName() != null && element.getLineNumber() > 0) {
                report.append("(").append(element.getFileName())
                      .append(":").append(element.getLineNumber()).append(")");
            } else if (element.getFileName() != null) {
                report.append("(").append(element.getFileName()).append(")");
            } else {
                report.append("(Unknown Source)");
            }
            
            if (element.equals(violationPoint)) {
                report.append(" <-- VIOLATION HERE");
            }
            
            report.append("\n");
            
            // Printing stops after the frame at index 30, which is 31 frames.
            if (i >= 30) {
                report.append("  ... ")
                      .append(stack.length - i - 1)
                      .append(" more frames ...\n");
                break;
            }
        }
        
        report.append("===================================================\n");
        
        String message = report.toString();
        Util.logDebug(message);
        
        // Always throw to crash the app immediately like Android does
        RuntimeException exception = new RuntimeException(message);
        // The exception carries the sampled thread's trace, not the trace of the thread that
        // builds the report.
        exception.setStackTrace(stack);
        
        if (violatingThread == Thread.currentThread()) {
            // We're in the violating thread, just throw
            throw exception;
        } else {
            // Can't throw from another thread, so report to the thread's uncaught exception handler
            Thread.UncaughtExceptionHandler handler = violatingThread.getUncaughtExceptionHandler();
            // The handler runs on the sampling thread, while violatingThread keeps running. A
            // throw here, on the monitor thread, is caught by its loop and monitoring goes on.
            if (handler != null) {
                handler.uncaughtException(violatingThread, exception);
            } else {
                // If no handler, throw it anyway
                throw exception;
            }
        }
    }
}
