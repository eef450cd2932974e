/*
 * Central logging sink for the player code. print optionally formats the message with printf-style
 * args and prefixes it with the bracketed file name. It then routes the result to the registered
 * OnLogListener, or, when none is set and TVK_PlayerWrapper reports logging enabled, to
 * android.util.Log. Levels are the numbers 10 to 60, with 10 the most severe, and info and warn
 * are shortcuts that fix the level at 40 and 20. Exceptions and OutOfMemoryError raised while
 * formatting or logging are caught and their stack traces printed instead of being thrown.
 */
package com.tencent.qqlive.mediaplayer.util;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.qqlive.mediaplayer.api.TVK_SDKMgr;
import com.tencent.qqlive.mediaplayer.wrapper.TVK_PlayerWrapper;

import java.util.MissingFormatArgumentException;

public class MediaLog {
    /**
     * Static, so one listener serves every caller. Setting it to null sends output back to
     * android.util.Log.
     */
    private static TVK_SDKMgr.OnLogListener logListener = null;

    public static void setLogListener(TVK_SDKMgr.OnLogListener logListener) {
        MediaLog.logListener = logListener;
    }

    public static void print(String fileName, int lineNum,
                             int logLevel, String tag,
                             String message, Object... args) {
        // Formatting happens only when args are given, so a message containing '%' with no args
        // passes through unchanged. If formatting fails, the whole message is dropped by returning
        // early.
        if ((null != args) && (0 != args.length)) {
            try {
                message = String.format(message, args);
            } catch (MissingFormatArgumentException missingFmtArgEx) {
                missingFmtArgEx.printStackTrace();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            } catch (OutOfMemoryError oomEx) {
                oomEx.printStackTrace();
                return;
            }
        }

        try {
            int androidLevel = 0;
            // A null fileName concatenates as the text "null", so messages from info and warn
            // start with "[null]".
            String fullMessage = "[" + fileName + "]" + message;
            if (null != logListener) {
                // The listener gets e for 10, w for 20, i for 30 and 40, d for 50 and v for 60.
                // Any other level is silently dropped.
                switch (logLevel) {
                    case 10:
                        logListener.e(tag, fullMessage);
                        break;
                    case 20:
                        logListener.w(tag, fullMessage);
                        break;
                    case 30:
                        logListener.i(tag, fullMessage);
                        break;
                    case 40:
                        logListener.i(tag, fullMessage);
                        break;
                    case 50:
                        logListener.d(tag, fullMessage);
                        break;
                    case 60:
                        logListener.v(tag, fullMessage);
                        break;
                    default:
                        break;
                }
            } else {
                if (TVK_PlayerWrapper.isLogEnabled()) {
                    switch (logLevel) {
                        case 10:
                            androidLevel = Log.ERROR;
                            break;
                        case 20:
                            androidLevel = Log.WARN;
                            break;
                        case 30:
                        case 40:
                            androidLevel = Log.INFO;
                            break;
                        case 50:
                            androidLevel = Log.DEBUG;
                            break;
                        case 60:
                            androidLevel = Log.VERBOSE;
                            break;
                        // An unknown level leaves androidLevel at 0, and that value is still
                        // passed to Log.println.
                        default:
                            break;
                    }
                    Log.println(androidLevel, tag, fullMessage);
                }
            }
        } catch (MissingFormatArgumentException missingFmtArgEx) {
            missingFmtArgEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError oomEx) {
            oomEx.printStackTrace();
        }
    }

    /**
     * Always returns 0. The message is passed without args, so it is never treated as a format
     * string.
     */
    public static int info(String tag, String message) {
        print(null, 0, 40, tag, message);
        return 0;
    }

    public static int warn(String tag, Throwable tr) {
        return warn(tag, tr, "");
    }

    /**
     * The result joins the message and the stack trace, e.g. "timeout" plus an exception gives
     * "timeout\n<trace>". When both are empty, an empty message is logged at level 20.
     */
    public static int warn(String tag, Throwable throwable, String message) {
        String fullMessage = "";
        if (!TextUtils.isEmpty(message)) {
            fullMessage = message.concat("\n");
        }
        if (null != throwable) {
            fullMessage = fullMessage.concat(Log.getStackTraceString(throwable));
        }
        print(null, 0, 20, tag, fullMessage);
        return 0;
    }
}
