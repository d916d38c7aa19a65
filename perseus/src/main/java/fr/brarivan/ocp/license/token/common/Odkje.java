/*
 * Record bundling six parts, Fkai, XjdyqOdh, Akf, MmmmMmm, DqgOsjd and Oodsdh, each returned
 * unchanged by its getter; OoooOooO.o takes it as input.
 */
package fr.brarivan.ocp.license.token.common;

public record Odkje(Fkai djf, XjdyqOdh skfhrSjq, Akf dj, MmmmMmm illdhajdy, DqgOsjd xbqhdrj, Oodsdh odl) {

	public Fkai getDjf() {
		return djf;
	}

	public XjdyqOdh getSkfhrSjq() {
		return skfhrSjq;
	}

	public Akf getDj() {
		return dj;
	}

	public MmmmMmm getIlldhajdy() {
		return illdhajdy;
	}

	public DqgOsjd getXbqhdrj() {
		return xbqhdrj;
	}

	public Oodsdh getOdl() {
		return odl;
	}
}
