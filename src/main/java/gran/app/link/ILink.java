package gran.app.link;

import gran.exception.GranException;

/**
 * Contract for passing version control messages into the system from outside.
 */
public interface ILink {
    // Работа с экземпляром класса взаимодействия с внешним миром
    // добавление сообщений системы контроля версий
    void addCVSMessage(String message) throws GranException;
}
