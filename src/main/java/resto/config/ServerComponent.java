/*
 * A server bean that must be set up once the data are loaded: at start the runtime manager calls
 * initialize() on every ServerComponent bean of the context.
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
}
