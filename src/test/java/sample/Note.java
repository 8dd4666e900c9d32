/*
 * Maps a NOTES row keyed by the public field name; JPA requires the no-argument constructor.
 */
package sample;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A row written through microTxEntityManager.
 */
@Entity
@Table(name = "NOTES")
public class Note {
    @Id
    public String name;

    public Note() {
    }

    public Note(String name) {
        this.name = name;
    }
}
