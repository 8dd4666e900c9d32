package sample;

import com.oracle.microtx.springboot.bean.factory.MicroTxEntityManagerBeanFactory;

import jakarta.persistence.EntityManager;

import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A participant's work through the entity manager of the data source "notes": /note persists a
 * Note and flushes it, in the transaction the request joined.
 */
@RestController
public class NoteWork {

    @Autowired
    MicroTxEntityManagerBeanFactory entityManagers;

    @PostMapping("/note")
    public String note(@RequestParam String name) throws SQLException {
        EntityManager entityManager = entityManagers.getEntityManagerByName("notes");
        entityManager.persist(new Note(name));
        entityManager.flush();
        return "noted " + name;
    }
}
