/*
 * A server bean that must be set up once the data are loaded: at start the runtime manager calls
 * initialize() on every ServerComponent bean of the context. uninitialize() does nothing unless
 * a component overrides it.
 */
package resto.config;

/**
 * Компонент сервера, инициализируемый после загрузки данных при старте.
 */
public interface ServerComponent {

    /**
     * Инициализирует компонент.
     */
    void initialize();

    /**
     * Освобождает ресурсы компонента; по умолчанию ничего не делает.
     */
    default void uninitialize() {
    }
}
