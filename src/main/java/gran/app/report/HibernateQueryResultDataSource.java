package gran.app.report;

import dori.jasper.engine.JRDataSource;
import dori.jasper.engine.JRException;
import dori.jasper.engine.JRField;

import java.util.Iterator;
import java.util.List;

/**  Специальный класс, предоставляющий 
итератор для сбора данных для отчета  
*/
public class HibernateQueryResultDataSource 
implements JRDataSource {

    /**
    * Свойство - список имен полей
    */
    private String[] fields;

    /**
    * Свойство - итератор
    */
    private Iterator iterator;

    /**
    * Свойство (текущее значение)
    */
    private Object value;

    /**
    Конструктор экземпляра
    */
    public HibernateQueryResultDataSource(List list,String[] f) {
        // Each list element must be an Object[] whose positions follow the order of the names in
        // f.
        fields=f;
        iterator=list.iterator();
    }

    /**
    Возвращает значение поля
    */
    public Object getFieldValue(JRField jRField) 
    throws JRException {
        Object ret=null;
        int i=getFieldIndex(jRField.getName());
        if(i>-1) {
            // A field name not found in the list yields null rather than an error.
            ret=((Object[])value)[i];
        }
        return ret;
    }

    /**
    Переход к следующей строке
    */
    public boolean next() throws JRException {
        boolean ret=false;
        // A null row ends the data early, because next() then reports false.
        value=iterator.hasNext()?
            iterator.next():null;
        if(value!=null) {
            ret=true;
        }
        return ret;
    }

    /**
    Возвращает индекс поля по имени
    */
    private final int getFieldIndex(String key) {
        int ret=-1;
        for(int i=0;i<fields.length;i++) {
            if(fields[i].equals(key)) {
                ret=i;
                break;
            }
        }
        return ret;
    }
}
