/*
 * Exposes one stored code generator as an OTP, looked up in a SessionStore under the id of the
 * connection flow's request. The constructor takes a snapshot of the stored generator into
 * currentState. generateOtp reloads the generator from the store, replaces the snapshot, produces
 * a code, and writes the generator's config back with its iv set to the moving factor.
 * isPinEnabled, expiresInMillis and getTimestepSeconds read only the snapshot, so they reflect the
 * last generateOtp call or construction. The two nested runnables pass a success or an error to
 * the callback, together with a ServiceImpl built on the same flow.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.Error;
import com.fensatia.sdk.Otp;
import com.fensatia.sdk.callback.OtpCallback;

import java.util.concurrent.atomic.AtomicReference;

final class OtpImpl implements Otp {
    static int seed = 1;
    static int cycle;
    /**
     * Snapshot of the generator most recently loaded from the store. The readers treat null as "no
     * generator" and fall back to 0 or -1 instead of dereferencing it.
     */
    private final AtomicReference<OathCodeGenerator> currentState;
    /**
     * Store key fixed at construction, so every later load and save for this instance uses this
     * request id.
     */
    private final String key;
    final OtpCallback callback;
    final CallbackExecutor listener;
    final ConnectionFlow session;
    private final SessionStore stateStore;

    /**
     * Static accessor that lets the nested delivery runnables reach the callback.
     */
    static OtpCallback callbackOf(OtpImpl otp) {
        int i = seed + 7;
        cycle = i % 128;
        int i1 = i % 2;
        OtpCallback callback = otp.callback;
        int i2 = seed + 119;
        cycle = i2 % 128;
        if (i2 % 2 == 0) {
            return callback;
        }
        ((OtpImpl) null).superHashCode();
        return callback;
    }

    /**
     * Static accessor that lets the nested delivery runnables reach the flow that they wrap in a
     * ServiceImpl.
     */
    static ConnectionFlow sessionOf(OtpImpl otp) {
        int i = cycle + 77;
        seed = i % 128;
        boolean even = i % 2 == 0;
        ConnectionFlow session = otp.session;
        if (even) {
            int i2 = 1 / 0;
        }
        int i2 = cycle + 113;
        seed = i2 % 128;
        int i3 = i2 % 2;
        return session;
    }

    OtpImpl(ConnectionFlow session, OtpCallback otpCallback, CallbackExecutor listener, SessionStore sessionStore) {
        this.callback = otpCallback;
        this.session = session;
        // The flow and its request must be non-null here, because the key is read from them before
        // any other use.
        this.key = session.request.id;
        this.listener = listener;
        this.stateStore = sessionStore;
        this.currentState = new AtomicReference<>(sessionStore.getSession(this.key));
    }

    /**
     * Loads a fresh generator from the store rather than using the snapshot, and neither the
     * snapshot nor the store is changed. A generator with a zero-length key or moving factor gives
     * false without trying generation. Otherwise a trial generateCode(null) decides the result,
     * and any exception it throws gives false.
     */
    final boolean isReadyToSubmit() {
        OathCodeGenerator session = this.stateStore.getSession(this.key);
        int ready;
        if (session.key.length > 0 && session.movingFactor.length > 0) {
            int i = cycle + 113;
            seed = i % 128;
            int i2 = i % 2;
            ready = 1;
        } else {
            int i = cycle + 43;
            seed = i % 128;
            if (i % 2 == 0) {
                int i2 = 45 / 0;
            }
            ready = 0;
        }
        if (ready != 0) {
            int i = seed + 79;
            cycle = i % 128;
            int i2 = i % 2;
            try {
                session.generateCode(null);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * str goes straight to generateCode. getValue() passes null, and getValue(String) passes the
     * caller's PIN.
     */
    private String generateOtp(String str) {
        int i = seed + 47;
        cycle = i % 128;
        int i1 = i % 2;
        String str2 = "";
        try {
            OathCodeGenerator session = this.stateStore.getSession(this.key);
            // The snapshot is replaced before generation, so even when generation fails the
            // readers see the generator that was just loaded.
            this.currentState.set(session);
            str2 = session.generateCode(str);
            // Storing the moving factor as the config's iv makes the next load from the store
            // start from the state this generation left.
            session.config.iv = session.movingFactor;
            this.stateStore.putSession(this.key, session.config);
        } catch (Exception e) {
            // str2 is still "" if generateCode threw. If only the save failed, the generated code
            // is returned but not persisted.
            return str2;
        }
        int i2 = seed + 101;
        cycle = i2 % 128;
        int i3 = i2 % 2;
        return str2;
    }

    @Override
    public final String getValue() {
        int i = seed + 41;
        cycle = i % 128;
        if (i % 2 == 0) {
            // When no PIN is needed, the code is generated without one. When a PIN is needed, an
            // error is logged and "" is returned.
            if (!isPinEnabled()) {
                return generateOtp(null);
            }
        } else {
            boolean pinEnabled = isPinEnabled();
            int i1 = 50 / 0;
            if (!pinEnabled) {
                return generateOtp(null);
            }
        }
        SdkLogger.log(6, "OTP PIN required");
        int i1 = seed + 51;
        cycle = i1 % 128;
        int i2 = i1 % 2;
        return "";
    }

    @Override
    public final String getValue(String str) {
        int i = seed + 39;
        cycle = i % 128;
        if (i % 2 != 0) {
            boolean pinEnabled = isPinEnabled();
            int i3 = 64 / 0;
            if (!pinEnabled) {
                SdkLogger.log(6, "OTP PIN not required");
                return "";
            }
        } else if (!isPinEnabled()) {
            SdkLogger.log(6, "OTP PIN not required");
            return "";
        }
        String otp = generateOtp(str);
        int i3 = cycle + 81;
        seed = i3 % 128;
        if (i3 % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return otp;
    }

    @Override
    public final boolean isPinEnabled() {
        int i = cycle + 83;
        seed = i % 128;
        OathCodeGenerator generator;
        if (i % 2 == 0) {
            generator = this.currentState.get();
            ((OtpImpl) null).superHashCode();
            if (generator != null) {
                // The PIN answer is the snapshot's useTimeStep flag.
                return generator.useTimeStep;
            }
        } else {
            generator = this.currentState.get();
            if (generator != null) {
                return generator.useTimeStep;
            }
        }
        int i1 = seed + 115;
        cycle = i1 % 128;
        return i1 % 2 != 0;
    }

    @Override
    public final int expiresInMillis() {
        OathCodeGenerator generator = this.currentState.get();
        if (generator == null) {
            int i = cycle + 39;
            seed = i % 128;
            int i1 = i % 2;
            return 0;
        }
        if (generator.mode == 1) {
            if (generator.windowStart == 0L) {
                int i = seed + 123;
                cycle = i % 128;
                int i1 = i % 2;
                int i2 = seed + 105;
                cycle = i2 % 128;
                if (i2 % 2 != 0) {
                    ((OtpImpl) null).superHashCode();
                }
                return 0;
            }
            // Example: windowStart 10000, timeStep 30 and a current time of 25000 give 10000 +
            // 30000 - 25000 = 15000. A window that has already passed gives a negative value,
            // which is returned as 0.
            int remaining = (int) (generator.windowStart + generator.timeStep * 1000 - System.currentTimeMillis());
            if (remaining >= 0) {
                return remaining;
            }
            return 0;
        }
        return -1;
    }

    @Override
    public final int getTimestepSeconds() {
        OathCodeGenerator generator = this.currentState.get();
        if (generator != null) {
            int i = cycle + 91;
            seed = i % 128;
            int i1 = i % 2;
            if (generator.mode == 1) {
                int i2 = cycle + 17;
                seed = i2 % 128;
                int i3 = i2 % 2;
                return generator.timeStep;
            }
        }
        int i = cycle + 123;
        seed = i % 128;
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return 0;
    }

    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Delivers onSuccess to the callback with a new ServiceImpl around the OTP's flow, then writes
     * a debug log.
     */
    static final class SuccessDelivery implements Runnable {
        private static int seed = 1;
        private static int cycle;
        final OtpImpl otp;

        SuccessDelivery(OtpImpl otp) {
            this.otp = otp;
        }

        @Override
        public final void run() {
            OtpImpl.callbackOf(this.otp).onSuccess(new ServiceImpl(OtpImpl.sessionOf(this.otp)), this.otp);
            SdkLogger.logDebug(new String[]{"getOtp", "onSuccess"});
            int i = cycle + 87;
            seed = i % 128;
            int i1 = i % 2;
        }
    }

    /**
     * Delivers onError to the callback, then logs the error text at level 3. error must be
     * non-null because toString is called on it.
     */
    static final class ErrorDelivery implements Runnable {
        private static int cycle;
        private static int seed = 1;
        final Error error;
        final OtpImpl otp;

        ErrorDelivery(OtpImpl otp, Error error) {
            this.otp = otp;
            this.error = error;
        }

        @Override
        public final void run() {
            OtpImpl.callbackOf(this.otp).onError(new ServiceImpl(OtpImpl.sessionOf(this.otp)), this.error);
            String error = this.error.toString();
            String[] strArr = new String[]{"getOtp", "onError"};
            SdkLogger.log(3, SdkLogger.joinMessage(strArr) + " - " + error);
            int i = seed + 123;
            cycle = i % 128;
            int i1 = i % 2;
        }
    }
}
