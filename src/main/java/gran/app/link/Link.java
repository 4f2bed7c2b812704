package gran.app.link;

import gran.app.adapter.AdapterManager;
import gran.exception.GranException;
import gran.model.User;

import java.util.HashMap;
import java.util.Map;

import net.sf.hibernate.id.UUIDHexGenerator;

/**
* Класс для взаимодействия системы с внешним
* миром.
* Вызвать необходимый метод, предоставляющий
* нужную возможность.
*/
public class Link implements ILink {
    /** Свойство уникального идентификатора сессии */
    private String session;

    /** Информация о пользователе в текущей сессии */
    private User loggedUser;

    /** Свойство коллекции сессий */
    private static Map sessions=new HashMap();

    // Добавление сообщений системы контроля версий
    public void addCVSMessage(String message) throws GranException {
        // Each '#' followed by digits names a task, and the message is added once per such mark.
        // For example, "fix #12, see #7" goes to tasks 12 and 7.
        int sIx=0;
        while(true) {
            String number="";
            sIx=message.indexOf('#',sIx);
            if(sIx!=-1) {
                // Найдено вхождение символа '#',
                // параллельно формирую номер
                try {
                    while(true) {
                        // The appended space ends the scan at the end of the text because it fails
                        // the integer parse. sIx stops on the first non-digit, so the next search
                        // resumes after the number.
                        String newSymbol=(message+' ').substring(++sIx,sIx+1);
                        new Integer(newSymbol);
                        number+=newSymbol;
                    }
                }
                catch(NumberFormatException ex) {}
                // Найден номер
                String taskId=AdapterManager.getInstance().
                    getTaskAdapterManager().findByNumber(number);
                // This needs a Link built with a user, since the no-argument constructor leaves
                // loggedUser null.
                AdapterManager.getInstance().
                    getMessageAdapterManager().addMessage(
                    taskId,
                    loggedUser.getId(),
                    null,
                    message,
                    "",
                    "",
                    loggedUser.getId(),
                    null, null, null, null, null
                );
            }
            else {
                break;
            }
        }
    }

    // Работа с экземпляром класса взаимодействия с внешним миром

    /**
    * Генератор уникальных идентификаторов сессий
    */
    private static final String newSession(Map info) {
        // Stores info under a new hex id in the map shared by all Link instances.
        String newSession=(String)new UUIDHexGenerator().
            generate(null,null);
        sessions.put(newSession,info);
        return newSession;
    }

    /**
    * Данные сессии
    */
    private final Map getSession() {
        return(Map)sessions.get(session);
    }

    /**
    * Удаление сессии
    */
    private final void deleteSession() {
        sessions.remove(session);
    }

    /**
    * Подготовка к новой сессии
    */
    private final void reset() {
        session=null;
        loggedUser=null;
    }

    /**
    * Конструктор экземпляра
    */
    public Link() {
        reset();
    }

    /**
    * Экземпляр, добавляющий сообщения от имени пользователя
    */
    public Link(User loggedUser) {
        // this() runs reset() first, so the user set here is kept.
        this();
        this.loggedUser=loggedUser;
    }
}
