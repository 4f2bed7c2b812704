/*
 * Maps a gr_rtype row that carries only the id and name from Named; Report links to it.
 */
package gran.model;

import java.io.Serializable;

/**
 * @hibernate.class table="gr_rtype"
 */
public class Rtype extends Named implements Serializable {

	public Rtype() {
	}
}
