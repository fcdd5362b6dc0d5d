// Stand-in for the platform's OrgProp: a reference field to an organisation.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
