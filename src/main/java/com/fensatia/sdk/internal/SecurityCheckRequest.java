/*
 * Builds the outgoing payloads of a device session, each converted by its matching Ops helper: the
 * handshake with device, app and integrity findings; push registration details; auth events;
 * single service info; and the list of locally registered services. The nested MessageHandler
 * handles the other direction. It accepts only messages whose first element is 13696, routes them
 * by command to the same helpers, and turns their callbacks into ConnectionManager actions. Its
 * onAppsSynced reconciles locally stored services with the server's list: it registers new ones,
 * refreshes known ones and tears down those the server no longer lists.
 */
package com.fensatia.sdk.internal;

import com.fensatia.sdk.SecurityConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final class SecurityCheckRequest extends AbstractSessionHandler implements AuthProvider {

    private static int counter = 1;
    private static int state;
    /**
     * Source of the root, busybox and blacklisted-app findings reported in the handshake.
     */
    private final CheckState systemInfo;
    private final ClientInfo deviceInfo;
    private final SecurityConfig config;
    private final RecordRepository appRegistry;

    SecurityCheckRequest(MessageHandler messageHandler, CheckState systemInfo,
                         SecurityConfig config, ClientInfo deviceInfo,
                         RecordRepository appRegistry) {
        super(messageHandler);
        this.systemInfo = systemInfo;
        this.deviceInfo = deviceInfo;
        this.config = config;
        this.appRegistry = appRegistry;
    }

    @Override
    public final Object buildStatusPayload() {

        int rootedStatus;
        final HandshakeInfo payload = new HandshakeInfo();
        payload.appType = deviceInfo.getPlatform();
        payload.osVersion = deviceInfo.getSdkVersion();

        final CheckState systemInfo = this.systemInfo;
        // The config chooses between the current root check and the legacy checker's stored level.
        // Either way, only the value 1 is reported as root.
        if (!config.isLegacyRootCheckingEnabled()) {
            rootedStatus = systemInfo.rootStatus();
        } else {
            int i = state + 21;
            counter = i % 128;
            rootedStatus = systemInfo.legacyCheck.level.get();
        }
        payload.osPrivilege = (rootedStatus == 1) ? "root" : "default";
        payload.deviceModel = deviceInfo.getModel();
        payload.deviceMake = deviceInfo.getManufacturer();
        payload.version = deviceInfo.getClientVersion();
        payload.applicationVersion = deviceInfo.getVersionName();
        payload.applicationPackage = deviceInfo.getPackageName();

        final ArrayList<String> list = new ArrayList<>();
        // Each finding adds one label to a comma-separated string. For example, root and
        // blacklisted apps without busybox give "compromise,harmful_apps", and no findings give an
        // empty string. This list comes from checkResult, not from rootedStatus, so osPrivilege
        // and osPrivilegeContext are computed independently.
        if (this.systemInfo.checkResult("root") == 1) {
            list.add("compromise");
        }
        if (this.systemInfo.checkResult("busybox") == 1) {
            int i = counter + 63;
            state = i % 128;
            list.add("vulnerable");
        }
        if (this.systemInfo.checkResult("blacklist_apps") == 1) {
            int i = counter + 119;
            state = i % 128;
            if (i % 2 != 0) {
                list.add("harmful_apps");
                int j = 15 / 0;
            } else {
                list.add("harmful_apps");
            }
        }

        String s;
        if (!list.isEmpty()) {
            final StringBuilder sb = new StringBuilder();
            final int last = list.size() - 1;
            for (int k = 0; k < list.size(); k++) {
                sb.append(list.get(k));
                if (k != last) {
                    int i2 = state + 7;
                    counter = i2 % 128;
                    sb.append(",");
                }
            }
            s = sb.toString();
        } else {
            int i = counter + 1;
            state = i % 128;
            if (i % 2 != 0) {
                ((SecurityCheckRequest) null).superHashCode();
            }
            s = "";
        }
        payload.osPrivilegeContext = s;
        payload.deviceLanguage = deviceInfo.getLocale();
        payload.osType = deviceInfo.getOsName();
        payload.applicationName = deviceInfo.getAppLabel();
        payload.applicationBuild = deviceInfo.getVersionCode();

        return HandshakeOps.buildHandshake(payload);
    }

    @Override
    public final Object buildRegistrationPayload() {

        final PushDetails payload = new PushDetails();
        payload.appId = deviceInfo.getSenderId();
        // The push token comes from the global ConnectionManager configuration, not from
        // deviceInfo.
        payload.push = ConnectionManager.getConfig().getGoogleCloudMessagingId();
        payload.pushType = deviceInfo.getPlatform();

        Vector vector = PushDetailsOps.buildPushDetails(payload);
        int i = state + 23;
        counter = i % 128;
        if (i % 2 != 0) {
            return vector;
        }
        int j = 76 / 0;
        return vector;
    }

    @Override
    public final Object buildServicePayload(AuthEvent authEvent) {
        int i = state + 61;
        counter = i % 128;
        final Vector vector = AuthEventOps.buildAuthEvent(authEvent);
        i = counter + 33;
        state = i % 128;
        return vector;
    }

    @Override
    public final Object buildAppPayload(AppInfo appInfo) {

        int i = state + 45;
        counter = i % 128;
        Vector packet = ServiceInfoOps.buildServiceInfo(appInfo);
        i = counter + 107;
        state = i % 128;
        if (i % 2 != 0) {
            int j = 65 / 0;
        }
        return packet;
    }

    @Override
    public final Object buildServiceList() {
        // Records are looked up in the order getNames returns the names, so the services array has
        // the same size and order.
        final AppListUpdate param = new AppListUpdate();
        final List<String> names = this.appRegistry.getNames();
        final AppInfo[] services = new AppInfo[names.size()];
        int i = state + 63;
        counter = i % 128;

        if (i % 2 == 0) {
            int j = 51 / 0;
        }
        for (int j = 0; j < names.size(); ++j) {
            i = counter + 1;
            state = i % 128;
            services[j] = this.appRegistry.getRecord(names.get(j));
        }
        param.services = services;
        return RegisteredServicesOps.buildRegisteredServices(param);
    }

    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Receives parsed server messages and turns them into actions on owner, the ConnectionManager
     * that every handler method acts on.
     */
    static final class MessageHandler implements MessageCallback {

        private static int state;
        private static int counter = 1;
        ConnectionManager owner;
        private final RecordRepository appRegistry;

        MessageHandler(ConnectionManager connectionManager, RecordRepository registry) {
            owner = connectionManager;
            appRegistry = registry;
        }

        @Override
        public final void onConnected() {
            final int i = state + 13;
            counter = i % 128;

            if (i % 2 != 0) {
                // Dispatches, with no payload, the same key that ConnectOperation.buildRequest
                // returns.
                owner.dispatchMessage(ConnectOperation.key, null);
            } else {
                owner.dispatchMessage(ConnectOperation.key, null);
                ((MessageHandler) null).superHashCode();
            }
            final int j = state + 17;
            counter = j % 128;
        }

        @Override
        public final void onEvent(AuthEvent authEvent) {
            // Auth events are wrapped as replies and passed to the manager's request handler.
            owner.requestHandler.handleEvent(new AuthStateMachine.ReplyEvent(authEvent));
            final int i = counter + 97;
            state = i % 128;
        }

        @Override
        public final void onAppUpdate(AppInfo update) {
            // The key is RequestOperation.TAG, a comma and the service id, and the update object
            // is the payload.
            owner.dispatchMessage(com.fensatia.sdk.internal.RequestOperation.TAG + "," + update.id, update);
            final int i = state + 97;
            counter = i % 128;
        }

        @Override
        public final void onAppsSynced(AppListUpdate appListUpdate) {
            Iterator<String> iterator;

            int step = state + 53;
            counter = step % 128;

            // Starts from every locally stored service. Entries found in the server list are
            // removed from this collection, so whatever remains afterwards is local-only.
            final Collection<AppInfo> values = appRegistry.getAll();

            int i = 0;
            while (true) {

                int length = appListUpdate.services.length;
                boolean b2 = true;
                if (i >= length) {
                    break;
                }
                step = counter + 3;
                state = step % 128;
                // Membership relies on AppInfo equality. A service unknown locally is saved,
                // marked as having a host, and run through a registration chain that ends with
                // RegisterNotifier on the callback executor.
                if (!values.contains(appListUpdate.services[i])) {
                    final ConnectionManager connectionManager = owner;
                    final AppInfo appInfo = appListUpdate.services[i];
                    connectionManager.listenerRegistry.saveRecord(appInfo);
                    final ConnectionFlow job = connectionManager.getRegistration(appInfo.id);
                    job.request = appInfo;
                    job.hasHost = true;
                    job.buildChain()
                            .setNext(new RegisterNotifier(connectionManager, job))
                            .setDispatcher(connectionManager.callbackExecutor)
                            .run();
                } else {
                    // A known service is refreshed only when the server sent a hostname; otherwise
                    // the stored record and registration request stay as they were.
                    b2 = (appListUpdate.services[i].hostname != null) ? false : true;

                    if (!b2) {
                        final ConnectionManager connectionManager2 = owner;
                        final AppInfo appInfo2 = appListUpdate.services[i];
                        connectionManager2.listenerRegistry.saveRecord(appInfo2);

                        connectionManager2.getRegistration(appInfo2.id).request = appInfo2;

                    }

                    // Removing matched entries leaves only services missing from the server list
                    // for the teardown loop below.
                    values.remove(appListUpdate.services[i]);
                }

                ++i;
            }

            // Services no longer registered on the server are removed locally
            final Iterator<AppInfo> iterator2 = values.iterator();
            while (true) {
                final boolean hasNext = iterator2.hasNext();
                if (hasNext) {
                    final AppInfo appInfo3 = iterator2.next();
                    final ConnectionManager connectionManager3 = owner;
                    // Each per-service store is cleared by id. The registration is then closed if
                    // active, and an UnregisterNotifier is posted to the callback executor.
                    connectionManager3.listenerRegistry.removeRecord(appInfo3.id);
                    connectionManager3.cryptoSource.removeSession(appInfo3.id);
                    connectionManager3.storage.removeValues(appInfo3.id);
                    connectionManager3.serverList.removeKey(appInfo3.id);
                    connectionManager3.callbackGroup.removeProperty(appInfo3.id);
                    final ConnectionFlow job2 = connectionManager3.getRegistration(appInfo3.id);
                    job2.closeIfActive();
                    connectionManager3.callbackExecutor.execute(new UnregisterNotifier(connectionManager3, job2));
                } else {
                    break;
                }
            }

            // Dispatched only after additions and removals have been applied.
            owner.dispatchMessage(com.fensatia.sdk.internal.ClassKeyProvider.classToken, null);

            final ConnectionManager connectionManager4 = owner;
            // Names are read after the teardown, so only services still in the registry get their
            // chain run again.
            iterator = connectionManager4.listenerRegistry.getNames().iterator();
            step = counter + 75;
            state = step % 128;

            while (iterator.hasNext()) {
                step = counter + 77;
                state = step % 128;
                if (step % 2 != 0) {
                    connectionManager4.getRegistration(iterator.next()).buildChain().run();
                    int length = ((Object[]) null).length;
                    continue;
                }
                connectionManager4.getRegistration(iterator.next()).buildChain().run();
            }
        }

        @Override
        public final Object getResult() {
            int i = counter + 23;
            state = i % 128;
            if (i % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            return null;
        }

        @Override
        public final boolean handleMessage(Vector vector) {
            // A first element that is not an Integer throws ClassCastException; any code other
            // than 13696 returns false without reading further.
            final int n = ((Integer) vector.elementAt(0)).intValue();

            if (n != 13696) {
                return false;
            }

            final String firstLine = (String) vector.elementAt(1);
            // The command is taken from the raw first-line string, which is passed unchanged to
            // the chosen helper. Unknown commands return false and handled ones return true.
            final String command = ProtocolBase.commandOf(firstLine);

            if (command.equals("handshakeRs")) {
                HandshakeOps.handleHandshake(this, firstLine);
            } else {
                if (command.equals("auth_waiting")) {
                    int i = state + 51;
                    counter = i % 128;
                    AuthDetailsOps.handleAuthDetails(this, firstLine);
                } else if (command.equals("service_infoRs")) {
                    ServiceInfoOps.handleServiceInfo(this, firstLine);
                    int i = state + 121;
                    counter = i % 128;
                    if (i % 2 == 0) {
                        int l = 79 / 0;
                    }
                } else if (command.equals("registered_services_update")) {
                    int i = state + 17;
                    counter = i % 128;
                    RegisteredServicesOps.handleRegisteredServices(this, firstLine);
                } else {
                    return false;
                }
            }

            return true;
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }
}
