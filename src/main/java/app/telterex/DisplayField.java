/*
 * Holds one entry of a logbook form: the name shown for it, the id of the view that carries it,
 * and whether it must be filled in. toString builds a debug string from the object's identity hash
 * and these three values.
 */
package app.telterex;

public final class DisplayField {
	public String	name = null;		// Full name of field to be displayed on the logbook entry
	/**
	 * The OperationFields tables pass 0 here for mandatory fields and a view id for optional ones.
	 */
	public Integer	resourceId = null;	// Resource id of the field's view
	public boolean	mandatory = false;
	
	public DisplayField(String displayName, Integer resource, boolean mandatoryField) {
		name = displayName;
		resourceId = resource;
		mandatory = mandatoryField;
	}
	
    @Override
    public final String toString() {
        StringBuilder sMember = new StringBuilder();
        sMember.append("DisplayField");
        sMember.append('@');
        sMember.append(System.identityHashCode(this));
        sMember.append(" [");
        sMember.append("m_displayName=");
        sMember.append(name);
        sMember.append(", m_resource=");
        sMember.append(resourceId);
        sMember.append(", m_mandatory=");
        sMember.append(mandatory);
        sMember.append(']');
        return sMember.toString();
    }
	
}
