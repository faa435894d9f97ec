package app.connection;

/**
 * <p>
 * Сообщение для отправки на обработку
 * </p>
 */
public class EventMessage {

    /**
     * Event id
     */
    private ConnectionEvent event;

    /**
     * Payload
     */
    private Object payload;

    /**
     * Конструктор без payload
     */
    public EventMessage(ConnectionEvent _event) {
        // The payload stays null. Handlers then skip the request or fall back to a default.
        event = _event;
    }


    /**
     * Конструктор
     */
    public EventMessage(ConnectionEvent _event, Object _payload) {
        event = _event;
        payload = _payload;
    }

    /**
     * Геттеры
     */
    public Object getPayload() {
        return payload;
    }

    public ConnectionEvent getEvent() {
        return event;
    }
}
