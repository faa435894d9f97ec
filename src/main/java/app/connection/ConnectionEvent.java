package app.connection;

/**
 * <p>
 * Перечисление событий, доступных для обработки менеджером соединений
 * </p>
 */
public enum ConnectionEvent {

    /**
     * Если сервер не доступен
     */
    NOTIFY_SERVER_NA,

    /**
     * Если соединение потеряно
     */
    NOTIFY_CONNECTION_LOST,

    /**
     * Уведомить о попытке соединения
     */
    NOTIFY_CONNECTION_ATTEMPT,

    /**
     * Соединиться с сервером
     */
    CONNECT,

    /**
     * Подключиться, если соединение отсутствует
     */
    CONNECT_IF_NEEDED,

    /**
     * Разъединиться с сервером
     */
    DISCONNECT,

    /**
     * Разъединиться легко - т.е., не высылается сигнал об отключении состояния
     */
    DISCONNECT_EASILY,

    /**
     * Если разъединено
     */
    DISCONNECTED,

    /**
     * Произошло переподключение
     */
    RECONNECTING,

    /**
     * Общая ошибка соединения
     */
    ERROR_CONNECT,

    /**
     * Ошибка соединения: получен пакет, не являющийся пакетом авторизации
     */
    ERROR_CONNECT_NOT_AUTH_PACKAGE,

    /**
     * Завершить работу менеджера
     */
    EXIT,

    /**
     * Активировать запросы ASC
     */
    ACTIVATE_ASC_REQUESTS,

    /**
     * Деактивировать запросы ASC
     */
    DEACTIVATE_ASC_REQUESTS,

    /**
     * Запросить профиль соединений
     */
    GET_CONNECTIONS_PROFILE,

    /**
     * Получить данные архива
     */
    GET_STORAGE_DATA,

    /**
     * Запросить списки записей для указанной бригады
     */
    GET_STORAGE_LISTS_FOR_SPECIFIED_BRIGADE,

    /**
     * Запросить списки записей для всех бригад за период в днях
     */
    GET_STORAGE_LISTS_FOR_ALL_BRIGADES_FOR_PERIOD_IN_DAYS,

    /**
     * Запросить данные эскизов для соответствующей записи
     */
    GET_STORAGE_PREVIEW,

    /**
     * Запросить получение видеофрагментов для соответствующей записи
     */
    GET_VIDEO_FRAGMENTS,

    /**
     * Получены данные авторизации пользователя
     */
    AUTHORIZATION_DATA_OBTAINED,

    /**
     * Обновлены права пользователя
     */
    USER_RIGHTS_UPDATED

}
