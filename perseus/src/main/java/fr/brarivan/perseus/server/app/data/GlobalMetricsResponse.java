/*
 * Mutable holder for nine Long counters: active and inactive account counts, a project count, and
 * the sumX and nbMaxX pairs for models, objects and ImoExtResources. Every field starts null and
 * stays null until its setter is called, so a null means not set rather than zero. There is no
 * logic beyond the no-argument constructor and a final getter and setter for each field.
 */
package fr.brarivan.perseus.server.app.data;

public class GlobalMetricsResponse {

    /**
     * Boxed Long rather than long, so an unset value is null, and unboxing it into a long throws
     * NullPointerException.
     */
    private Long nbActiveAccount;

    private Long nbInactiveAccount;

    private Long nbProject;

    private Long sumModel;

    private Long nbMaxModel;

    private Long sumObject;

    private Long nbMaxObject;

    private Long sumImoExtResources;

    private Long nbMaxImoExtResources;

    /**
     * The explicit super() adds nothing beyond the implicit call; all fields are left null.
     */
    public GlobalMetricsResponse() {
        super();
    }

    /**
     * Accessors are final, so subclasses can add state but cannot change how these values are read
     * or written.
     */
    public final Long getNbActiveAccount() {
        return this.nbActiveAccount;
    }

    public final void setNbActiveAccount(final Long nbActiveAccount) {
        this.nbActiveAccount = nbActiveAccount;
    }

    public final Long getNbInactiveAccount() {
        return this.nbInactiveAccount;
    }

    public final void setNbInactiveAccount(final Long nbInactiveAccount) {
        this.nbInactiveAccount = nbInactiveAccount;
    }

    public final Long getNbProject() {
        return this.nbProject;
    }

    public final void setNbProject(final Long nbProject) {
        this.nbProject = nbProject;
    }

    public final Long getSumModel() {
        return this.sumModel;
    }

    public final void setSumModel(final Long sumModel) {
        this.sumModel = sumModel;
    }

    public final Long getNbMaxModel() {
        return this.nbMaxModel;
    }

    public final void setNbMaxModel(final Long nbMaxModel) {
        this.nbMaxModel = nbMaxModel;
    }

    public final Long getSumObject() {
        return this.sumObject;
    }

    public final void setSumObject(final Long sumObject) {
        this.sumObject = sumObject;
    }

    public final Long getNbMaxObject() {
        return this.nbMaxObject;
    }

    public final void setNbMaxObject(final Long nbMaxObject) {
        this.nbMaxObject = nbMaxObject;
    }

    public final Long getSumImoExtResources() {
        return this.sumImoExtResources;
    }

    public final void setSumImoExtResources(final Long sumImoExtResources) {
        this.sumImoExtResources = sumImoExtResources;
    }

    public final Long getNbMaxImoExtResources() {
        return this.nbMaxImoExtResources;
    }

    public final void setNbMaxImoExtResources(final Long nbMaxImoExtResources) {
        this.nbMaxImoExtResources = nbMaxImoExtResources;
    }

}
