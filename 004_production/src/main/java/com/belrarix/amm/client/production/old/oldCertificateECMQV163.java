package com.belrarix.amm.client.production.old;

import com.belrarix.amm.client.production.CertificateECMQV163;
import com.belrarix.amm.client.production.ProductionDataEntry;

/**
 * The ECMQV 163 certificate of an entry of the old production database, read the same way as
 * {@link CertificateECMQV163#getFromProdDataEntry(ProductionDataEntry)}.
 */
public class oldCertificateECMQV163 extends CertificateECMQV163 {

	private oldCertificateECMQV163(CertificateECMQV163 cert) {
		super(cert);
	}

	/**
	 * @return the certificate of the entry, or null for a null entry, a certificate that is not 69
	 *         bytes or a missing CA public key
	 */
	public static oldCertificateECMQV163 getFromProdDataEntry(oldProductionDataEntry entry) {
		if (entry == null)
			return null;
		ProductionDataEntry pde = new ProductionDataEntry();
		pde.setCertificateECMQV163(entry.getCertificateECMQV163());
		pde.setCertificateECMQV163CertAuthPubKey(entry.getCertificateECMQV163CertAuthPubKey());
		pde.setFlashKey64bit(entry.getFlashKey64bit());
		CertificateECMQV163 cert = CertificateECMQV163.getFromProdDataEntry(pde);
		return cert == null ? null : new oldCertificateECMQV163(cert);
	}
}
