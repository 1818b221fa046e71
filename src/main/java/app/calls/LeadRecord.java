/*
 * Immutable record of one directory lead, with its numeric id, name, phone and company, filled by
 * CallUtils.loadLeadDirectory.
 */
package app.calls;

public final class LeadRecord {
    public final String company;
    public final int id;
    public final String name;
    public final String phone;

    public LeadRecord(
            int id,
            String name,
            String phone,
            String company
    ) {

        this.id = id;
        this.name = name;
        this.phone = phone;
        this.company = company;
    }
}
