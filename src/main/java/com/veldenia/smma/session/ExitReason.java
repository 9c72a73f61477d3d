/*
 * Lists the ways a session can end; the session states pass one reason along until the last state
 * reports it.
 */
package com.veldenia.smma.session;

/**
 * Why a recognition session ended. Declaration order matters: when parallel states end with
 * different reasons, the one declared last wins, so None comes first.
 */
public enum ExitReason {
    None,
    Completed,
    Aborted,
    TimedOut,
    SilenceTimedOut,
    Perms,
    Error,
    MediaUnavailable,
    DiskSpace,
    ExternalAuth,
    ChallengeFail
}
