package app.connection;

import android.os.Handler;

import app.model.BrigadesRequest;
import app.model.IdWrapper;
import app.model.IntQuad;
import app.model.RequestParams;
import app.model.StorageListsRequest;
import app.model.VideoFragmentsRequest;
import app.packet.ConnectionState;
import app.packet.LoopThread;
import app.packet.ByteUtils;
import app.state.AuthorizationState;
import app.connections.ConnectionInfoStore;
import app.util.DateUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;

/**
 * <p>
 * Диспетчер соединений с сервером
 * </p>
 */
public final class ConnectionManager {

    /**
     * Типы возможных сохранений
     */
    public enum SavedIdKey {
        eArchiveDataSavedIdKey, // последнее idRequest запроса event.GET_STORAGE_DATA
        eVideoFragmentsSavedIdKey, // последнее idRequest запроса event.GET_VIDEO_FRAGMENTS
        eStorageListsForAllBrigadesForPeriodGroupIdKey; // последнее idRequest запроса event.GET_STORAGE_LISTS_FOR_ALL_BRIGADES_FOR_PERIOD_IN_DAYS
    }

    /**
     * Ссылка на активный объект менеджера соединений
     */
    private static ConnectionManager instance;

    /**
     * Последнее состояние соединения, в котором находится менеджер
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Очередь событий для передачи компоненту-приемнику
     */
    private final ArrayBlockingQueue<EventMessage> eventQueue = new ArrayBlockingQueue<EventMessage>(50);

    /**
     * Поток обработки событий
     */
    private EventWorker worker = new EventWorker();

    /**
     * Хранилище handler-ов для обработки состояний текущего компонента
     */
    private final ConcurrentMap<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

    /**
     * Менеджер соединения с сервером
     */
    private final app.parser.ConnectionManager dataManager = app.parser.ConnectionManager.getInstance();

    /**
     * Сохраненные значения по ключам
     */
    private final ConcurrentHashMap savedValues = new ConcurrentHashMap(SavedIdKey.values().length, 0.75f,
            1);

    /**
     * The single instance comes from createInstance. The event queue holds at most 50 messages,
     * and savedValues is sized for one entry per SavedIdKey with a concurrency level of 1.
     */
    private ConnectionManager() {
    }

    /**
     * Возвращает признак сигнального наличия соединения от менеджера
     *
     * @param _sendMessage - признак того, нужно ли отдавать сигнальное обращение
     */
    private boolean checkConnected(boolean _sendMessage) {

        // проверить состояние соединения
        final boolean result = dataManager.isConnected();

        // обработать состояние
        if (!result) {
            // Only callers passing true report SERVER_NA to "login_status". The others just return
            // false.
            if (_sendMessage) {
                notifyHandler("login_status",
                        ConnectionState.SERVER_NA.ordinal());
            }
        }

        // вернуть результат
        return result;

    }

    /**
     * Пытается произвести соединение с сервером на основании сохраненных данных
     */
    private boolean loginWithStoredInfo() {

        // инициализация variables
        final ConnectionInfoStore connectionInfoStore = ConnectionInfoStore.getInstance();

        // инициализация lock & lock
        final Lock lock = connectionInfoStore.getLock().readLock();
        // The read lock is held for the whole connect call, so stored info cannot change
        // mid-login. The finally block releases it on the early false return too.
        lock.lock();

        // попытаться произвести соединение
        try {

            // получить данные подключения
            final CConnectionInfo connectionInfo = connectionInfoStore.getConnectionInfo();
            if (connectionInfo == null) {
                return false;
            }

            // попытаться соединиться
            return dataManager.connect(connectionInfo.login, connectionInfo.password,
                    connectionInfo.getFirstHostName(),
                    connectionInfo.getFirstPort());

        } finally {
            lock.unlock();
        }

    }

    /**
     * Обработка события менеджером
     *
     * @param msg - сообщение в формате состояния
     */
    private void handleEvent(EventMessage msg) {

        // проверить на null
        if (ByteUtils.isNull(msg)) {
            return;
        }

        // обработать состояние
        switch (msg.getEvent()) {

            case ACTIVATE_ASC_REQUESTS: {

                // инициализация variables
                IdWrapper iw = null;

                // проверить состояние соединения
                if (!checkConnected(false)) {
                    return;
                }

                // получить значение типа запроса, на который необходимо подписаться
                try {
                    // A payload of another type throws ClassCastException, which is swallowed
                    // here, so the request is treated as having no payload. Every other payload
                    // cast in this switch behaves the same way.
                    iw = (IdWrapper) msg.getPayload();
                } catch (Exception _e) {
                }

                // Bits 0x01, 0x02, 0x04 feed the first three flags in order, while the last three
                // take 0x20, 0x10, 0x08 in reverse order. For example, 0x09 sets the first and
                // sixth flags. The unsubscribe call uses the same mapping, so change both
                // together. Zero or negative masks send nothing.
                if (iw != null && iw.getValue() > 0) {

                    // получить значение идентификатора запроса
                    final int reqOptionsId = iw.getValue();

                    // провести активацию запросов на сервере
                    dataManager.subscribe((reqOptionsId & 0x01) > 0, (reqOptionsId & 0x02) > 0,
                            (reqOptionsId & 0x04) > 0, (reqOptionsId & 0x20) > 0, (reqOptionsId & 0x10) > 0, (reqOptionsId & 0x08) > 0);

                }

            }
            break;

            // State changes only in CONNECT, so before a successful stored login this event takes
            // the disconnect path. Status codes 0 to 5 map to distinct states; every other code,
            // negative ones included, counts as ACCESS_DENIED.
            case AUTHORIZATION_DATA_OBTAINED: {

                // проверить значение состояния менеджера - если оно не активно, то отсоединиться
                if (state != ConnectionState.DISCONNECT && state != ConnectionState.DISCONNECTED) {

                    // получить код состояния от соединения
                    final int connectionState = dataManager.getConnectionStatus();

                    // сгенерировать вариант сообщения на основании полученного кода
                    ConnectionState connectionStateLoginEvent = connectionState == 0 ? ConnectionState.AUTHORIZATION_SUCCESS :
                            connectionState == 1 ? ConnectionState.REDIRECT :
                                    connectionState == 2 ? ConnectionState.UNKNOWN :
                                            connectionState == 3 ? ConnectionState.NA :
                                                    connectionState == 4 ? ConnectionState.ACCESS_EXPIRED :
                                                            connectionState == 5 ? ConnectionState.HAS_FAILURE_REASON : ConnectionState.ACCESS_DENIED;

                    // уведомить обработчики о состоянии (соединения)
                    notifyHandler("login_status",
                            connectionStateLoginEvent.ordinal());

                    return;

                }

                // менеджер неактивен - провести отсоединение
                dataManager.disconnect(true);

            }
            break;

            // Rights of 0 mean the login no longer holds. Handlers hear ACCESS_DENIED before
            // the disconnect starts.
            case USER_RIGHTS_UPDATED: {

                // валидировать изменение прав пользователя
                final boolean valid = AuthorizationState.getInstance().getRights() != 0;

                // передать сигнал об изменении прав
                if (!valid) {
                    notifyHandler("login_status",
                            ConnectionState.ACCESS_DENIED.ordinal());

                    // провести отсоединение от хоста
                    dataManager.disconnect(true);
                }

            }
            break;

            // There is no break: when not connected, this case falls through into CONNECT.
            case CONNECT_IF_NEEDED: {
                if (checkConnected(false)) {
                    return;
                }
            }

            // Missing stored connection info also reports NOT_CORRECT_DATA. State stays unchanged
            // both on failure and on exception.
            case CONNECT: {

                // попытаться произвести авторизацию с уже имеющимися данными
                try {

                    // ошибка авторизации
                    if (!loginWithStoredInfo()) {
                        notifyHandler("login_status",
                                ConnectionState.NOT_CORRECT_DATA.ordinal());
                        return;
                    }

                    // обновить текущее состояние
                    state = ConnectionState.CONNECT;

                } catch (Exception _e) {
                    notifyHandler("login_status", ConnectionState.ERROR.ordinal());
                }

            }
            break;

            case DISCONNECTED: {
                notifyHandler("login_status",
                        ConnectionState.DISCONNECTED.ordinal());
            }
            break;

            // This falls through with no break; only the notification below tells DISCONNECT and
            // DISCONNECT_EASILY apart.
            case DISCONNECT: {
                // переходит к DISCONNECT_EASILY
            }

            case DISCONNECT_EASILY: {

                // получить 1 payload = режим отсоединения
                boolean disconnectEasily = true;
                boolean[] payload = null;
                try {
                    payload = (boolean[]) msg.getPayload();
                } catch (Exception _e) {
                }
                // Only a boolean[] of length one overrides the mode. Any other payload, including
                // none, disconnects with true.
                if (payload != null && payload.length == 1) {
                    disconnectEasily = payload[0];
                }

                // уведомить об отключении только для ConnectionEvent.DISCONNECT
                if (msg.getEvent() == ConnectionEvent.DISCONNECT) {
                    notifyHandler("login_status",
                            ConnectionState.DISCONNECT.ordinal());
                }

                // провести отсоединение
                dataManager.disconnect(disconnectEasily);

            }
            break;

            case NOTIFY_CONNECTION_LOST: {
                // уведомить о потере соединения
                notifyHandler("login_status",
                        ConnectionState.SERVER_UNRESPONSIVE.ordinal());
            }
            break;

            case NOTIFY_SERVER_NA: {

                // уведомить обработчики о недоступности сервера
                notifyHandler("login_status",
                        ConnectionState.SERVER_NA.ordinal());

            }
            break;

            // The alias "login_attemtp" must match the string used at registration exactly. A null
            // or non-Integer payload throws inside the try, and nothing is sent.
            case NOTIFY_CONNECTION_ATTEMPT: {

                // попытаться получить payload
                try {
                    // уведомляем слушателей
                    notifyHandler("login_attemtp", (Integer) msg.getPayload());
                } catch (Exception _e) {
                }
            }
            break;

            case DEACTIVATE_ASC_REQUESTS: {

                // инициализация variables
                IdWrapper iw = null;

                // проверить состояние соединения
                if (!checkConnected(false)) {
                    return;
                }

                // получить значение типа запроса, от которого необходимо отписаться
                try {
                    iw = (IdWrapper) msg.getPayload();
                } catch (Exception _e) {
                }

                // This is the same bit mapping as subscribe; keep the two in step.
                if (iw != null && iw.getValue() > 0) {

                    // получить значение идентификатора запроса
                    final int reqOptionsId = iw.getValue();

                    // провести деактивацию запросов на сервере
                    dataManager.unsubscribe((reqOptionsId & 0x01) > 0, (reqOptionsId & 0x02) > 0,
                            (reqOptionsId & 0x04) > 0, (reqOptionsId & 0x20) > 0,
                            (reqOptionsId & 0x10) > 0, (reqOptionsId & 0x08) > 0);

                }

            }
            break;

            case GET_CONNECTIONS_PROFILE: {

                // проверить состояние соединения
                if (!checkConnected(false)) {
                    return;
                }

                dataManager.requestConnectionsProfile();

            }
            break;

            case GET_STORAGE_PREVIEW: {

                // проверить состояние соединения
                if (!checkConnected(false)) {
                    return;
                }

                // инициализация variables
                RequestParams requestParams = null;

                // получить параметры запроса эскизов
                try {
                    requestParams = (RequestParams) msg.getPayload();
                } catch (Exception _e) {
                }

                // The argument order is sourceId, width, itemId, height, offset, enabled, which
                // differs from a plain width-height pairing.
                if (requestParams != null) {

                    // передать запрос на получение записей
                    dataManager.queryStorageRecords(requestParams.sourceId, requestParams.width,
                            requestParams.itemId, requestParams.height, requestParams.offset, requestParams.enabled);

                }

            }
            break;

            // This request, storage lists for one brigade, and storage data report SERVER_NA when
            // offline. The other requests skip silently.
            case GET_VIDEO_FRAGMENTS: {

                // проверить состояние соединения, в том числе - сигналом
                if (!checkConnected(true)) {
                    return;
                }

                // инициализация variables
                VideoFragmentsRequest videoFragmentsRequest = null;

                // получить запрос на получение списка видеофрагментов
                try {
                    videoFragmentsRequest = (VideoFragmentsRequest) msg.getPayload();
                } catch (Exception _e) {
                }

                // The id returned by the previous request goes to the server with the next one and
                // is then replaced. The first request passes 0. Ids are stored as Short.
                if (videoFragmentsRequest != null) {

                    // учесть ранее сохраненное значение
                    final Short savedValuePreviewActivity = (Short) getSavedValue(SavedIdKey.eVideoFragmentsSavedIdKey);

                    // провести запрос на получение видеофрагментов
                    short idRequest = 0;


                    // условие проверки
                    if (videoFragmentsRequest.day != null) {

                        // получить значение интервала, за который происходит запрос
                        final int intervalBegin = (int) (videoFragmentsRequest.day.getTime() / 1000);
                        // The interval runs from the day's instant to one day later, both as whole
                        // seconds since the epoch.
                        final int intervalEnd = (int) (DateUtils.addDays(videoFragmentsRequest.day, 1).getTime()
                                / 1000);

                        // вызов варианта запроса списка видеофрагментов
                        idRequest = dataManager.queryVideoFragments(videoFragmentsRequest.rigId, intervalBegin, intervalEnd,
                                videoFragmentsRequest.cause.ordinal(), (savedValuePreviewActivity != null ? savedValuePreviewActivity : 0));


                    } else {

                        // вызов варианта запроса списка видеофрагментов
                        idRequest = dataManager.queryVideoFragments(videoFragmentsRequest.rigId, videoFragmentsRequest.beginTime,
                                videoFragmentsRequest.endTime, videoFragmentsRequest.cause.ordinal(), (savedValuePreviewActivity != null ? savedValuePreviewActivity : 0));
                    }

                    // сохранить полученное значение
                    saveValue(SavedIdKey.eVideoFragmentsSavedIdKey, idRequest);

                }

            }
            break;

            case GET_STORAGE_LISTS_FOR_ALL_BRIGADES_FOR_PERIOD_IN_DAYS: {

                // инициализация variables
                BrigadesRequest brigadesRequest = null;

                // проверить состояние соединения
                if (!checkConnected(false)) {
                    return;
                }

                // получить параметры запроса
                try {
                    brigadesRequest = (BrigadesRequest) msg.getPayload();
                } catch (Exception _e) {
                }

                // учесть ранее сохраненное значение
                final Short savedValuePreviewActivity = (Short) getSavedValue(
                        SavedIdKey.eStorageListsForAllBrigadesForPeriodGroupIdKey);

                // инициализация variables
                short sRequestId = 0;

                // periodDays is written to dataManager before the query. Without a payload no query
                // is sent, but 0 is still stored as the saved id.
                if (brigadesRequest != null) {
                    dataManager.periodDays = brigadesRequest.periodDays;
                    // With no saved id, this request passes 1, not 0 as the others do.
                    sRequestId = dataManager.queryStorageRange(true, brigadesRequest.periodDays, brigadesRequest.pending,
                            brigadesRequest.cause.ordinal(), (savedValuePreviewActivity != null ? savedValuePreviewActivity : 1));

                }

                // сохранить результат
                saveValue(SavedIdKey.eStorageListsForAllBrigadesForPeriodGroupIdKey, sRequestId);

            }
            break;

            case GET_STORAGE_LISTS_FOR_SPECIFIED_BRIGADE: {

                // проверить состояние соединения, в том числе - сигналом
                if (!checkConnected(true)) {
                    return;
                }

                // get params
                StorageListsRequest storageListsRequest = null;

                // получить параметры запроса
                try {
                    storageListsRequest = (StorageListsRequest) msg.getPayload();
                } catch (Exception _e) {
                }

                if (storageListsRequest != null) {
                    dataManager.queryRig(storageListsRequest.brigadeId, storageListsRequest.startDate, storageListsRequest.endDate, storageListsRequest.cause.ordinal(), true);
                }

            }
            break;

            case GET_STORAGE_DATA: {

                // проверить состояние соединения, в том числе - сигналом
                if (!checkConnected(true)) {
                    return;
                }

                // get params
                IntQuad quad = null;

                // получить параметры запроса
                try {
                    quad = (IntQuad) msg.getPayload();
                } catch (Exception _e) {
                }

                if (quad != null) {

                    // учесть ранее сохраненное значение
                    final Short savedValuePreviewActivity = (Short) getSavedValue(SavedIdKey.eArchiveDataSavedIdKey);

                    // формирование request-a
                    final short sRequestId = dataManager.queryStorageData(quad.getFirst(), quad.getSecond(),
                            quad.getThird(), quad.getFourth(), (savedValuePreviewActivity != null ? savedValuePreviewActivity : 0));

                    // сохранить полученное значение
                    saveValue(SavedIdKey.eArchiveDataSavedIdKey, sRequestId);

                }


            }
            break;

            case EXIT: {
                // This runs inside handleEvent on the worker thread. The connection closes before
                // the worker is asked to stop.
                shutdown();
            }
            break;

            default: {

            }
        }
    }

    /**
     * Завершение работы менеджера
     */
    private void shutdown() {

        // закрыть соединение
        dataManager.close();

        // остановить поток обработки событий
        worker.requestStop();
        worker = null;

    }

    /**
     * Возвращает ссылку на активный экземпляр диспетчера соединений
     */
    public static ConnectionManager getInstance() {
        // This returns null until createInstance has been called.
        return instance;
    }

    /**
     * Метод создания экземпляра диспетчера соединений в динамической памяти
     */
    public static void createInstance() {
        if (instance == null) {

            // создать экземпляр
            instance = new ConnectionManager();
        }
    }

    /**
     * Задает сохраненное значение
     *
     * @param _saveId - id сохранения
     * @param _object - любое входящее значение
     */
    private void saveValue(SavedIdKey _saveId, Object _object) {
        // Replace-then-put acts as an upsert. Values are read back with a Short cast, so store
        // only Short values under these keys. ConcurrentHashMap rejects null values.
        if (savedValues.replace(_saveId, _object) == null) {
            savedValues.put(_saveId, _object);
        }
    }

    /**
     * <p>
     * Помещает сообщение в очередь на передачу
     * </p>
     *
     * @param _msg - сообщение для события
     */
    public boolean enqueue(EventMessage _msg) {

        if (ByteUtils.isNotNull(_msg)) {
            try {
                // This waits up to 500 ms for room in the 50-slot queue. A null message, a full
                // queue or an interruption returns false, and the event is dropped.
                return eventQueue.offer(_msg, 500, TimeUnit.MILLISECONDS);
            } catch (Exception _e) {
            }
        }
        return false;
    }

    /**
     * Добавляет сообщение в очередь на передачу
     *
     * @param _state - событие диспетчера состояний
     */
    public boolean postEvent(ConnectionEvent _state) {
        final EventMessage msg = new EventMessage(_state);
        return enqueue(msg);
    }

    /**
     * Добавляет сообщение в очередь на передачу с указанием payload
     *
     * @param _state - состояние
     */
    public boolean postEventWithPayload(ConnectionEvent _state, Object _payload) {
        return enqueue(new EventMessage(_state, _payload));
    }

    /**
     * Регистрация handler-а под псевдонимом
     *
     * @param _handlerAlias - псевдоним handler-а
     * @param _handler - handler, получающий сообщения
     */
    public void registerHandler(String _handlerAlias, Handler _handler) {
        // A later registration under the same alias replaces the earlier handler. A null alias or
        // handler throws.
        if (handlers.putIfAbsent(_handlerAlias, _handler) != null) {
            handlers.replace(_handlerAlias, _handler);
        }
    }

    /**
     * @param _saveId - id сохранения
     * @return сохраненное значение по ключу
     */
    public Object getSavedValue(SavedIdKey _saveId) {

        // валидация входных данных
        if (_saveId == null) {
            // ConcurrentHashMap.get(null) would throw, hence this guard.
            return null;
        }

        // вернуть запрашиваемое значение
        return savedValues.get(_saveId);
    }

    /**
     * Разрегистрация handler-а
     *
     * @param _handlerAlias - псевдоним handler-а, существующего в списке
     */
    public void unregisterHandler(String _handlerAlias) {
        handlers.remove(_handlerAlias);
    }

    /**
     * Отправляет обработчику сообщение с кодом состояния
     *
     * @param _handlerAlias - псевдоним handler-а, которого необходимо уведомить
     * @param _statusCode - код состояния
     */
    public void notifyHandler(String _handlerAlias, int _statusCode) {

        // проверить входные данные
        if (!ByteUtils.hasText(_handlerAlias)) {
            return;
        }

        // получить handler
        final Handler handler = handlers.get(_handlerAlias);

        // проверка
        if (ByteUtils.isNotNull(handler)) {
            // The code arrives as Message.what, and receivers compare it with ConnectionState
            // ordinals, so reordering that enum changes the codes. An unregistered alias drops the
            // message silently.
            handler.sendEmptyMessage(_statusCode);
        }

    }

    /**
     * Класс для потока проверки событий
     */
    private final class EventWorker extends LoopThread {

        /**
         * Конструктор класса потока
         */
        EventWorker() {
            super("EventsManager", 100);
        }

        @Override
        protected void onFinish() {
        }

        /**
         * Обрабатывает очередное событие из очереди
         */
        @Override
        protected void onPausedTick() {
            // handleEvent ignores the null that takeEvent returns on interruption.
            handleEvent(takeEvent());
        }

        @Override
        protected void onStart() {
            // MAX_PRIORITY is 10, so the worker runs at priority 7.
            setPriority(MAX_PRIORITY - 3);
            pause();
        }

        /**
         * @return первое сообщение из очереди
         */
        EventMessage takeEvent() {

            // инициализация variables
            EventMessage msg = null;

            // проверка & получение из очереди
            try {
                // This blocks until an event arrives. The worker is the only consumer, so events
                // run one at a time in posting order, and state is touched only on this thread.
                msg = eventQueue.take();
            } catch (Exception _e) {
                msg = null;
            }

            // вернуть результат
            return msg;

        }

    }
}
