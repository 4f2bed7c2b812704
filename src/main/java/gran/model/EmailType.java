/*
 * Maps a gr_emailtype row that carries only the id and name from Named.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_emailtype"
 */
public class EmailType extends Named implements Serializable {

	public EmailType() {
	}
}
