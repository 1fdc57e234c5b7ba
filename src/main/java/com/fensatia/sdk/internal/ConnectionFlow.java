/*
 * Builds and drives a chain of steps that fetch connection details when they are missing, open a
 * socket to the app's server, store the server's protocol version, and then pick a follow-up task
 * by that version. Progress is kept in stateCounter, which setStateCounter only raises or resets
 * to 0. Most step conditions compare against that stage, and the later ones also require hasHost.
 * The inner ConnectionOperation is the socket queue: its connect and disconnect callbacks set the
 * stage and resume steps parked in operations. completeFirst, completeAll and findOperations hand
 * operations matching a key back from that queue to callers.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.SecureData;
import com.fensatia.sdk.SecurityConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects to the server described by a saved AppInfo and runs the setup steps once the connection is open.
 */
public final class ConnectionFlow {
    static int lastGuard;
    static int guardSeed = 1;
    // Current stage of the flow: 0 = not connected, 1 = connected, higher values = later setup steps done.
    final AtomicInteger stateCounter = new AtomicInteger(0);
    /**
     * Steps parked until the socket connects: the connect step adds itself here on every run, and
     * ConnectionOperation.onConnected resumes each entry and empties the list.
     */
    final List<Step> operations = new ArrayList<>();
    /**
     * Starts as the saved AppInfo; the connect step swaps in the AppInfo fetched by the lookup
     * step whenever that step left a non-null result.
     */
    AppInfo request;
    /**
     * Fixed from the saved hostname at construction and not recomputed when request is replaced,
     * so the later step conditions that read it still go by the saved host.
     */
    boolean hasHost;
    final ConnectionManager context;
    final SecureData secureData;
    final CallbackExecutor sessionStore;
    final SessionStore channel;
    final SettingsStore keyProvider;
    final StringSets groupRegistry;
    /**
     * Its inner dispatcher's state and protocolVersion are what the version step reads to decide
     * which version string to store.
     */
    final ProtocolMessageBuilder dispatcher;
    /**
     * Holds the ConnectionOperation built in the constructor; closeIfActive checks it for null
     * before disconnecting.
     */
    OperationQueue taskRunner;
    /**
     * Holds one protocol version string per app id, written by the version step and read back when
     * resolve chooses the follow-up task.
     */
    final PropertyStore serverSettings;
    final VersionedCertificateSource connectionPool;
    final CertificateStore eventLog;

    ConnectionFlow(ConnectionManager context, SocketConnection socketConnection, PropertyStore appStorage,
            AppInfo appInfo, CertificateStore eventLog, MessageCodec requestHandler, ClientHandshake sessionManager,
            CheckState appStateCallback, SecurityConfig securityConfig, CertificateRequestBuilder certificateBuilder,
            AuthFlow authFlow, ServiceRefresher serviceRefresher, SecureData secureData, SecureDataKeys secureDataKeys,
            CallbackExecutor sessionStore, ClientInfo clientInfo, SessionStore channel, SettingsStore keyProvider,
            StringSets groupRegistry) {
        this.request = appInfo;
        CharSequence host = appInfo.hostname;
        this.hasHost = host != null && host.length() != 0;
        this.context = context;
        this.secureData = secureData;
        this.sessionStore = sessionStore;
        this.channel = channel;
        this.keyProvider = keyProvider;
        this.groupRegistry = groupRegistry;
        // The MessageDispatcher receives this flow together with the same store objects the flow
        // keeps as fields.
        this.dispatcher = new ProtocolMessageBuilder(
                new ProtocolMessageBuilder.MessageDispatcher(this, eventLog, certificateBuilder, serviceRefresher,
                        sessionStore, channel, keyProvider, groupRegistry),
                appStateCallback, authFlow, secureDataKeys, securityConfig, clientInfo);
        // This has to come after the dispatcher assignment, because the queue takes
        // this.dispatcher as its request dispatcher and would otherwise get null.
        this.taskRunner = new ConnectionOperation(socketConnection, this.dispatcher, requestHandler, eventLog,
                sessionManager);
        this.serverSettings = appStorage;
        // Takes the saved app id at construction time, so a later swap of request does not change
        // the id this source was given.
        this.connectionPool = new VersionedCertificateSource(this.request.id, appStorage, keyProvider,
                groupRegistry);
        this.eventLog = eventLog;
    }

    /**
     * Builds the chain of steps that connects to the server and runs the setup.
     *
     * @return the chain of steps
     */
    final Step buildChain() {
        ConnectionManager manager = context;
        String id = request.id;
        // Only the id is filled in on the lookup AppInfo passed to RequestOperation.
        AppInfo lookup = new AppInfo();
        lookup.id = id;
        Step chain = new RequestOperation(manager, lookup).setCondition(new Condition() {
            private static int guardSeed = 1;
            private static int lastGuard;

            // The connection details have to be fetched first when the host is not known.
            @Override
            public final boolean isMet() {
                // A null hostname and a zero-length one both count as unknown and make isMet true;
                // a non-empty host makes it false.
                CharSequence host = ConnectionFlow.this.request.hostname;
                if (host != null) {
                    int i = guardSeed + 43;
                    lastGuard = i % 128;
                    int length = host.length();
                    if (i % 2 == 0) {
                        if (length == 0) {
                            return true;
                        }
                    } else {
                        int length1 = ((Object[]) null).length;
                        if (length == 0) {
                            return true;
                        }
                    }
                    int i2 = guardSeed + 67;
                    lastGuard = i2 % 128;
                    if (i2 % 2 != 0) {
                        int i3 = 12 / 0;
                    }
                    return false;
                }
                return true;
            }
        }).setNext(new Step() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            final void execute() {
                // Registered before any check, so even a run that fails below stays listed until
                // the next onConnected resumes and removes it.
                ConnectionFlow.this.operations.add(this);
                if (result != null) {
                    int i = guardSeed + 15;
                    lastGuard = i % 128;
                    int i1 = i % 2;
                    // result holds what the lookup step produced; a non-null value replaces the
                    // saved AppInfo, so host, port, retries and id below come from the fetched
                    // record.
                    ConnectionFlow.this.request = (AppInfo) result;
                }
                CharSequence host = ConnectionFlow.this.request.hostname;
                // The host is checked again after the swap because the fetched record may still
                // lack one; null and empty are both refused with SERVICE_UNAVAILABLE before any
                // address is built.
                if (host == null || host.length() == 0) {
                    int i = lastGuard + 63;
                    guardSeed = i % 128;
                    int i1 = i % 2;
                    fail(com.fensatia.sdk.Error.SERVICE_UNAVAILABLE);
                    return;
                }
                ConnectionWorker worker = ConnectionFlow.this.taskRunner;
                // The address is the esocket scheme prefix, the host, a colon and the port,
                // appended to the worker's message vector, which onDisconnected and
                // onConnectFailed clear again.
                String address = new StringBuilder("esocket://").append(ConnectionFlow.this.request.hostname)
                        .append(":").append(ConnectionFlow.this.request.port).toString();
                worker.messages.addElement(address);
                // The retry count comes from the current request, so it reflects the fetched
                // record when one replaced the saved one.
                ConnectionFlow.this.taskRunner.messageRetries = ConnectionFlow.this.request.retries;
                SocketConnection socket = ConnectionFlow.this.taskRunner;
                // Any exception from open is turned into SERVICE_UNAVAILABLE; stage 1 is set by
                // ConnectionOperation.onConnected, not here.
                try {
                    socket.open();
                } catch (Exception e) {
                    fail(com.fensatia.sdk.Error.SERVICE_UNAVAILABLE);
                }
            }
        }.setCondition(new Condition() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            public final boolean isMet() {
                // True only at stage 0 or below, and false once onConnected has raised the stage
                // to 1 or more.
                if (ConnectionFlow.this.stateCounter.get() <= 0) {
                    int i = lastGuard + 85;
                    guardSeed = i % 128;
                    int i1 = i % 2;
                    int i2 = guardSeed + 55;
                    lastGuard = i2 % 128;
                    int i3 = i2 % 2;
                    return true;
                }
                return false;
            }
        }).markFinished()).setNext(new PrepareTask(this)).setCondition(new Condition() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            public final boolean isMet() {
                // Holds for stages 0 and 1 and turns false once the version step has set stage 2.
                if (2 <= ConnectionFlow.this.stateCounter.get()) {
                    return false;
                }
                int i = guardSeed + 77;
                lastGuard = i % 128;
                int i1 = i % 2;
                int i2 = lastGuard + 29;
                guardSeed = i2 % 128;
                if (i2 % 2 == 0) {
                    int i3 = 52 / 0;
                }
                return true;
            }
        }).setNext(new Step() {
            private static int guardSeed = 1;
            private static int lastGuard;

            // Stores the server's protocol version, "0.0" when it is not known.
            @Override
            final void execute() {
                int i = lastGuard + 13;
                guardSeed = i % 128;
                int i1 = i % 2;
                // Only a dispatcher state of exactly 1 makes the version readable; every other
                // value leads to the default.
                int status = ConnectionFlow.this.dispatcher.dispatcher.state;
                int i3;
                if (status == 1) {
                    int i4 = guardSeed + 119;
                    lastGuard = i4 % 128;
                    int i5 = i4 % 2;
                    i3 = 1;
                } else {
                    i3 = 0;
                }
                String version;
                if (i3 != 0) {
                    version = ConnectionFlow.this.dispatcher.dispatcher.protocolVersion.toString();
                    int i4 = guardSeed + 93;
                    lastGuard = i4 % 128;
                    if (i4 % 2 != 0) {
                        int i5 = 40 / 0;
                    }
                } else {
                    version = "0.0";
                }
                // Keyed by request.id, so when request was replaced by the fetched record this is
                // that record's id, the same key resolve reads later.
                ConnectionFlow.this.serverSettings.setProperty(ConnectionFlow.this.request.id, version);
                // Stage 2 marks the version as stored; setStateCounter ignores it if the flow is
                // already past 2.
                setStateCounter(ConnectionFlow.this, 2);
            }
        }).setNext(new CompleteTask(this)).setCondition(new Condition() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            public final boolean isMet() {
                // Needs a saved host and a stage below 3; with hasHost false it returns false
                // whatever the stage.
                if (ConnectionFlow.this.hasHost) {
                    int i = lastGuard + 41;
                    guardSeed = i % 128;
                    int i1 = i % 2;
                    int i2;
                    if (3 > ConnectionFlow.this.stateCounter.get()) {
                        int i3 = lastGuard + 99;
                        guardSeed = i3 % 128;
                        int i4 = i3 % 2;
                        i2 = 1;
                    } else {
                        i2 = 0;
                    }
                    if (i2 != 0) {
                        int i3 = guardSeed + 111;
                        lastGuard = i3 % 128;
                        int i4 = i3 % 2;
                        return true;
                    }
                }
                return false;
            }
        }).setNext(new Step() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            final void execute() {
                int i = guardSeed + 33;
                lastGuard = i % 128;
                // The requested stage depends on the parity of the shared counter: an even sum
                // asks for 3, an odd one for 2. Because setStateCounter never lowers a nonzero
                // stage, asking for 2 at stage 2 or above changes nothing.
                int stage = 2;
                if (i % 2 == 0) {
                    stage = 3;
                }
                setStateCounter(ConnectionFlow.this, stage);
            }
        }).setCondition(new Condition() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            public final boolean isMet() {
                int i = guardSeed + 83;
                lastGuard = i % 128;
                int i1 = i % 2;
                // Depends only on the host known at construction, not on stateCounter.
                boolean hasHost = ConnectionFlow.this.hasHost;
                int i2 = guardSeed + 1;
                lastGuard = i2 % 128;
                int i3 = i2 % 2;
                return hasHost;
            }
        }).setNext(new DeferredStep() {
            private static int guardSeed = 1;
            private static int lastGuard;

            // Servers from protocol version 1.4 on take the stored set, older ones the single stored value.
            @Override
            final Step resolve() {
                ConnectionFlow flow = ConnectionFlow.this;
                // The version string read here is the one the version step stored under the same
                // id.
                if (new ProtocolVersion(flow.serverSettings.getProperty(flow.request.id))
                        .isAtLeast(new ProtocolVersion("1.4"))) {
                    CertPinList pinList = new CertPinList();
                    // The loaded set is copied into a new HashSet, so the pin list holds its own
                    // set rather than the one loadSet returned.
                    pinList.pins = new HashSet<>(flow.groupRegistry.loadSet(flow.request.id));
                    DataFetchTask task = new DataFetchTask(flow, pinList);
                    int i = lastGuard + 121;
                    guardSeed = i % 128;
                    int i1 = i % 2;
                    return task;
                }
                RoleGrants grants = new RoleGrants();
                // The RoleGrants carries the single stored value as its role, and ResultOperation
                // builds its fingerprint from these grants.
                grants.role = flow.keyProvider.getValue(flow.request.id);
                return new ResultOperation(flow, grants);
            }
        }).setCondition(new Condition() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            public final boolean isMet() {
                int i = lastGuard + 13;
                guardSeed = i % 128;
                int i1 = i % 2;
                // Needs the saved host and a stage below 4, the stage the next step writes.
                if (ConnectionFlow.this.hasHost) {
                    int i2 = guardSeed + 5;
                    lastGuard = i2 % 128;
                    if (4 > ConnectionFlow.this.stateCounter.get()) {
                        int i3 = guardSeed + 67;
                        lastGuard = i3 % 128;
                        int i4 = i3 % 2;
                        return true;
                    }
                }
                return false;
            }
        }).setNext(new Step() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            final void execute() {
                int i = guardSeed + 87;
                lastGuard = i % 128;
                int i1 = i % 2;
                // At stage 4 every stage comparison in this chain is false, until a disconnect or
                // failed connect resets the stage to 0.
                setStateCounter(ConnectionFlow.this, 4);
                int i2 = lastGuard + 87;
                guardSeed = i2 % 128;
                if (i2 % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
            }
        }).setCondition(new Condition() {
            private static int guardSeed = 1;
            private static int lastGuard;

            @Override
            public final boolean isMet() {
                int i = lastGuard + 5;
                guardSeed = i % 128;
                // Like the earlier host-only condition, this reads nothing but hasHost.
                boolean hasHost = ConnectionFlow.this.hasHost;
                if (i % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                return hasHost;
            }
        });
        int i = guardSeed + 93;
        lastGuard = i % 128;
        if (i % 2 != 0) {
            int i1 = 98 / 0;
        }
        return chain;
    }

    final String getTag() {
        CharSequence tag = request.id;
        int i;
        // Falls back to an empty string when the id is null or empty, so callers get either a
        // non-empty id or "".
        if (tag != null && tag.length() != 0) {
            int i1 = guardSeed + 55;
            lastGuard = i1 % 128;
            int i2 = i1 % 2;
            i = 0;
        } else {
            i = 1;
        }
        if (i == 0) {
            return request.id;
        }
        int i1 = guardSeed + 41;
        lastGuard = i1 % 128;
        if (i1 % 2 != 0) {
            int i2 = 5 / 0;
        }
        return "";
    }

    final TimedOperation completeFirst(Object obj) {
        int i = guardSeed + 15;
        lastGuard = i % 128;
        List<TimedOperation> operations;
        found: {
            if (i % 2 == 0) {
                // An empty list yields null; otherwise only element 0 is examined and resumed, and
                // other entries in the list are not proceeded here.
                operations = taskRunner.removeOperations(obj);
                if (operations.size() != 0) {
                    break found;
                }
            } else {
                operations = taskRunner.removeOperations(obj);
                int size = operations.size();
                int length = ((Object[]) null).length;
                if (size != 0) {
                    break found;
                }
            }
            int i1 = guardSeed + 101;
            lastGuard = i1 % 128;
            if (i1 % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            return null;
        }
        TimedOperation first = operations.get(0);
        // An operation that reports itself finished is refused with IllegalArgumentException
        // before proceed is called, so it is never resumed through this path.
        if (first.isFinished()) {
            throw new IllegalArgumentException("This type of Operation should always call completeGroupedOperation()");
        }
        first.proceed();
        return first;
    }

    final List<TimedOperation> completeAll(Object obj) {
        // Every operation returned for the key is resumed in list order, then the same list is
        // returned; an empty list just comes back empty.
        List<TimedOperation> operations = taskRunner.removeOperations(obj);
        Iterator<TimedOperation> iterator = operations.iterator();
        while (iterator.hasNext()) {
            int i = guardSeed + 73;
            lastGuard = i % 128;
            int i1 = i % 2;
            iterator.next().proceed();
        }
        int i = lastGuard + 65;
        guardSeed = i % 128;
        int i1 = i % 2;
        return operations;
    }

    /**
     * Returns the list from removeOperations without resuming any entry, leaving that to the
     * caller.
     */
    final List<TimedOperation> findOperations(Object obj) {
        int i = lastGuard + 79;
        guardSeed = i % 128;
        List<TimedOperation> operations;
        if (i % 2 != 0) {
            operations = taskRunner.removeOperations(obj);
        } else {
            operations = taskRunner.removeOperations(obj);
            int length = ((Object[]) null).length;
        }
        int i1 = guardSeed + 31;
        lastGuard = i1 % 128;
        int i2 = i1 % 2;
        return operations;
    }

    final void closeIfActive() {
        int state = stateCounter.get();
        int i = 0;
        // Disconnects for any nonzero stage, negative ones included; at stage 0 the method does
        // nothing.
        if (state == 0) {
            int i1 = guardSeed + 105;
            lastGuard = i1 % 128;
            if (i1 % 2 != 0) {
                int length = ((Object[]) null).length;
                if (state < 0) {
                    i = 1;
                }
            } else if (state < 0) {
                i = 1;
            }
        } else {
            i = 1;
        }
        if (i != 0) {
            int i1 = guardSeed + 31;
            lastGuard = i1 % 128;
            int i2 = i1 % 2;
            // A null taskRunner is skipped without error.
            if (taskRunner != null) {
                int i3 = guardSeed + 41;
                lastGuard = i3 % 128;
                if (i3 % 2 == 0) {
                    taskRunner.disconnect();
                } else {
                    taskRunner.disconnect();
                    int length = ((Object[]) null).length;
                }
            }
        }
    }

    // Moves the flow to the given stage; it only moves forward, except for a reset to 0.
    static void setStateCounter(ConnectionFlow flow, int state) {
        // Worked cases: current 3 and state 2 leave 3; current 3 and state 0 write 0; current 0
        // and state 0 write nothing; current 1 and state 4 write 4, so stages may be skipped.
        int current = flow.stateCounter.get();
        int update = 0;
        decided: {
            // A reset is written only when the stage is not already 0.
            if (state == 0) {
                int i2 = guardSeed + 67;
                lastGuard = i2 % 128;
                if (i2 % 2 != 0) {
                    int length = ((Object[]) null).length;
                    if (current != 0) {
                        update = 1;
                        break decided;
                    }
                } else if (current != 0) {
                    update = 1;
                    break decided;
                }
            }
            // Any other request must be strictly higher than the current stage; equal or lower
            // ones are dropped.
            if (state <= current) {
                int i2 = guardSeed + 117;
                lastGuard = i2 % 128;
                if (i2 % 2 != 0) {
                    int i3 = 26 / 0;
                }
            } else {
                update = 1;
            }
        }
        if (update != 0) {
            int i2 = lastGuard + 63;
            guardSeed = i2 % 128;
            int i3 = i2 % 2 == 0 ? 97 : 81;
            flow.stateCounter.set(state);
            if (i3 != 81) {
                int length = ((Object[]) null).length;
            }
        }
    }

    /**
     * The socket queue the steps use as taskRunner; its callbacks keep stateCounter matched to the
     * socket and release parked steps.
     */
    final class ConnectionOperation extends OperationQueue {
        private static int guardSeed = 1;
        private static int lastGuard;

        ConnectionOperation(SocketConnection socketConnection, RequestDispatcher requestDispatcher,
                MessageCodec requestHandler, CertificateStore certificateStore, ClientHandshake clientHandshake) {
            super(socketConnection, null, requestDispatcher, requestHandler, certificateStore, clientHandshake);
        }

        @Override
        protected final Object receive() throws Exception {
            int i = guardSeed + 47;
            lastGuard = i % 128;
            int i1 = i % 2 != 0 ? 95 : 45;
            Object message;
            ConnectionWorker worker;
            if (i1 != 95) {
                message = super.receive();
                // worker is the manager's serverConnection rather than this queue, and its
                // keepalive flag and watchdog are the ones used below.
                worker = ConnectionFlow.this.context.serverConnection;
                // A null message is returned as is, before the ping check would call equals on it.
                if (message == null) {
                    return message;
                }
            } else {
                message = super.receive();
                worker = ConnectionFlow.this.context.serverConnection;
                int i3 = 58 / 0;
                if (message == null) {
                    return message;
                }
            }
            // A ping from the server resets the keepalive watchdog.
            if (message.equals(ConnectionWorker.PING) && worker.keepaliveEnabled.isSet()) {
                worker.watchdogTimer.wakeUp();
                int i3 = lastGuard + 7;
                guardSeed = i3 % 128;
                int i4 = i3 % 2;
            }
            return message;
        }

        @Override
        public final void onConnected() {
            super.onConnected();
            // The stage is raised to 1 before parked steps resume, so the conditions they reach
            // next already see a connected flow.
            setStateCounter(ConnectionFlow.this, 1);
            Iterator<Step> iterator = ConnectionFlow.this.operations.iterator();
            int i = lastGuard + 9;
            guardSeed = i % 128;
            if (i % 2 == 0) {
                int i1 = 93 / 0;
            }
            // Steps that waited for the connection go on now.
            while (iterator.hasNext()) {
                int i1 = lastGuard + 73;
                guardSeed = i1 % 128;
                int i2 = i1 % 2;
                iterator.next().proceed();
                // Each entry is removed right after it proceeds, so the list is empty once the
                // loop ends and a later connect resumes only newly parked steps.
                iterator.remove();
            }
        }

        @Override
        public final void onDisconnected() {
            int i = guardSeed + 107;
            lastGuard = i % 128;
            int i1 = i % 2;
            super.onDisconnected();
            // Clearing the message vector drops the address the connect step added, so the next
            // run of that step adds its address to an empty vector.
            ConnectionFlow.this.taskRunner.messages.removeAllElements();
            // A reset to 0 is the one backward move setStateCounter allows, and it makes the
            // connect condition true again.
            setStateCounter(ConnectionFlow.this, 0);
            int i2 = lastGuard + 73;
            guardSeed = i2 % 128;
            if (i2 % 2 != 0) {
                return;
            }
            int length = ((Object[]) null).length;
        }

        @Override
        protected final void onConnectFailed() {
            int i = guardSeed + 95;
            lastGuard = i % 128;
            int i1 = i % 2;
            super.onConnectFailed();
            // A failed connect resets the same way as a disconnect: the message vector is cleared
            // and the stage set to 0.
            ConnectionFlow.this.taskRunner.messages.removeAllElements();
            setStateCounter(ConnectionFlow.this, 0);
            int i2 = guardSeed + 123;
            lastGuard = i2 % 128;
            if (i2 % 2 != 0) {
                int i3 = 97 / 0;
            }
        }

        @Override
        public final int send(Object message) {
            new StringBuilder().append(ConnectionFlow.this.request.id).append(": ").append(message);
            // The message goes to OperationQueue.send unchanged, and its return value is passed
            // back as is.
            int sent = super.send(message);
            int i = lastGuard + 9;
            guardSeed = i % 128;
            if (i % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            return sent;
        }
    }
}
