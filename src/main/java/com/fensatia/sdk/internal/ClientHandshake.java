package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Requests, renews and obtains signed user certificates by posting
 * certificate commands to the company.
 */
public final class ClientHandshake {
    private final Identifiable transport;
    private final CertificateStore credentials;
    private final CertificateSource certChain;
    private PostTransport channel;
    
    /** DER encoded subject name used in certificate requests */
    private static byte[] subjectName = new byte[] {
        (byte) 0x30, (byte) 0xc, (byte) 0x31, (byte) 0xa, (byte) 0x30, (byte) 0x8, (byte) 0x6, (byte) 0x3,
        (byte) 0x55, (byte) 0x4, (byte) 0x3, (byte) 0xc, (byte) 0x1, (byte) 0x78
    };
    
    
    public ClientHandshake(Identifiable transport, CertificateStore credentials,
            CertificateSource certChain, PostTransport channel) {
        this.transport = transport;
        this.credentials = credentials;
        this.certChain = certChain;
        this.channel = channel;
        X509Certificate cert1 = (X509Certificate) certChain.getCertificates().
                get(0);

        try {
            new FensatiaCertificate(
                    new ByteArrayInputStream(cert1.getEncoded()), true);
        } catch(Exception e) {
            e.getMessage();
            throw new RuntimeException(e);
        }
    
    }

    /** Request an certificate from the server. This method will one shot a
     * command to the server.
     *
     * @return the new certificate
     * @throws java.lang.Exception
     */
    public final FensatiaCertificate fetchCertificate() throws Exception {
        
        // new key pair with specified size
        AsymmetricCipherKeyPair keys = SecureRandomUtil.generateKeyPair(2048);
    
        // create the signing request
        BigInteger[] serialBytes = 
                CertificateUtil.getSerialNumbers(certChain.getCertificates());
        byte[] simpleRequest = CertRequestBuilder.buildRequest(subjectName, keys, 
                serialBytes);
        
        if(credentials.pendingCert == null) {
            credentials.pendingCert = credentials.randomUniqueSeed();
        }
        // save the request
        credentials.storage.saveRequest(credentials.pendingCert, subjectName, 
                simpleRequest, keys);
        
        //Write cert from request
        ByteArrayOutputStream baos = 
                new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        
        // write the request command
        output.writeByte(-51);
        output.writeShort(simpleRequest.length);
        output.write(simpleRequest);
        
        // done... create array.
        output.flush();
        output.close();
        byte postBuffer[] = baos.toByteArray();
        
        byte[] data = channel.post(transport.getId(), postBuffer);
        DataInputStream reader = new DataInputStream(
                new ByteArrayInputStream(data));
        
        // server must respond with certificate response code
        if(reader.readByte() != -49)
            throw new IOException("Incorrect response code");
        
        // read content of response
        byte[] resp = new byte[reader.readUnsignedShort()];
        reader.readFully(resp);

        // update and store new certificate
        credentials.installCertificate(resp, keys);
                
        // return the certificate
        return credentials.getCertificate();
    }
    
    
    /**
     * Renew the certificate. Sends the given message and its signature to the
     * server together with a new certificate request, signed with the current
     * certificate.
     * 
     * @param message
     * @param signature
     * @return the renewed certificate
     * @throws Exception 
     */
    public final FensatiaCertificate renewCertificate(byte[] message, 
            byte[] signature) throws Exception {
        // new key pair with specified size
        AsymmetricCipherKeyPair keys = SecureRandomUtil.generateKeyPair(2048);
    
        // create the signing request
        BigInteger[] serialBytes = CertificateUtil.getSerialNumbers(certChain.getCertificates());
        byte[] simpleRequest = CertRequestBuilder.buildRequest(subjectName, keys, 
                serialBytes);
        
        if(credentials.pendingCert == null) {
            credentials.pendingCert = credentials.randomUniqueSeed();
        }
        
        // save the request
        credentials.storage.saveRequest(credentials.pendingCert, subjectName, 
                simpleRequest, keys);
        
        //Write cert from request
        ByteArrayOutputStream baos = 
                new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        
        output.writeShort(message.length);
        output.write(message);
        output.writeShort(signature.length);
        output.write(signature);
        output.writeShort(simpleRequest.length);
        output.write(simpleRequest);
        output.writeByte(1); // algorithm
        output.flush();
        
        byte[] buffer = baos.toByteArray();
        
        byte[] signatureBuffer = credentials.getCertificate().sign(
                new Sha1Digest(), buffer);
        
        ByteArrayOutputStream resultBaos = 
                new ByteArrayOutputStream();
        DataOutputStream result = 
                new DataOutputStream(resultBaos);
        
        result.writeByte(-50);
        result.writeShort(buffer.length);
        result.write(buffer);
        result.writeShort(signatureBuffer.length);
        result.write(signatureBuffer);
        
        result.flush();
        result.close();
        
        byte postBuffer[] = resultBaos.toByteArray();
        
        byte[] data = channel.post(transport.getId(), postBuffer);
        DataInputStream reader = new DataInputStream(
                new ByteArrayInputStream(data));
        
        // server must respond with certificate response code
        if(reader.readByte() != -49)
            throw new IOException("Incorrect response code");
        
        // read content of response
        byte[] resp = new byte[reader.readUnsignedShort()];
        reader.readFully(resp);

        // update and store new certificate
        credentials.installCertificate(resp, keys);
        
        // return the certificate
        return credentials.getCertificate();
    }
    
    
    /**
     * Sends a certificate request for the given public key, signed with the
     * given signature handle, and returns the validated certificate chain
     * issued by the server.
     * 
     * @param signatureHandle
     * @param publicKey
     * @return the certificate path
     * @throws Exception 
     */
    public final Certificate[] requestCertificateChain(Signature 
            signatureHandle, byte[] publicKey) throws Exception {
        

        // create the signing request
        BigInteger[] serialBytes =
                CertificateUtil.getSerialNumbers(certChain.getCertificates());

        byte simpleRequest[] = CertRequestBuilder.signRequest(subjectName, 
                publicKey, serialBytes, 
                new SignatureSigner(signatureHandle), null);
        
        byte[] buffer;
        ByteArrayOutputStream baos = 
                new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        
        byte[] certBytes = credentials.getCertBytes();
        output.writeShort(certBytes.length);
        output.write(certBytes);
        output.writeShort(simpleRequest.length);
        output.write(simpleRequest);
        output.writeByte(1); // algorithm
        output.flush();
        
        buffer = baos.toByteArray();

        byte[] reply;
        
        ByteArrayOutputStream bosRequest = 
                new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(bosRequest);
        
        request.writeByte(-48);
        request.writeShort(buffer.length);
        request.write(buffer);

        byte[] signHash = credentials.getCertificate().sign(new Sha1Digest(), buffer);

        request.writeShort(signHash .length);
        request.write(signHash );

        // done... create array.
        request.flush();
        byte postBuffer[] = bosRequest.toByteArray();
        
        byte[] data = channel.post(transport.getId(), postBuffer);
        DataInputStream reader = new DataInputStream(
                new ByteArrayInputStream(data));
        
        //  identify the response message.
        byte answer = reader.readByte();
        if( answer != -47) {
            throw new IOException("Invalid certificate response: "+answer);
        }
            
        // read content of response
        reply = new byte[reader.readUnsignedShort()];
        reader.readFully(reply);
        
        Collection certPathList = CertificateFactory.getInstance("X.509").
                generateCertificates(new ByteArrayInputStream(reply));
        
        List<Certificate> cert1 = new ArrayList<Certificate>(certPathList);
        
        CertPath path = 
                CertificateFactory.getInstance("X.509").
                generateCertPath(cert1);
        
        
        // Validate certificate chain against trusted source.
        CertificateUtil.validateCertPath(path, certChain.getCertificates());
        
        if(!Arrays.equals(publicKey, 
                cert1.get(0).getPublicKey().getEncoded()))
            throw new CertificateException("Incorrect PublicKey");
        
        // the certificate must still be valid one day from now
        Certificate cert = cert1.get(0);
        Date time = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(
        1));
        ((X509Certificate) cert).checkValidity(time);
        
        // return the certificate path
        return cert1.toArray( new Certificate[cert1.size()] );
        
    }
    
    
    
    /** Signs certificate requests with a {@link Signature}; verification is not supported. */
    static final class  SignatureSigner implements SignatureCallback{
        private final Signature signature;
        private Exception failure;
        
        private SignatureSigner(Signature signature) {
            this.signature = signature;
        }
        
        @Override
        public void init(boolean encryption, AlgorithmParams params) {}

        @Override
        public void update(byte[] buffer, int length) {
            // the first failure is kept and reported by sign()
            if(failure == null) {
                try {
                    signature.update(buffer, 0, length);
                } catch(SignatureException ex) {
                    failure = ex;
                }
            }
        }

        @Override
        public byte[] generateSignature() throws SignatureFailedException, CryptoException {
            if(failure != null)
                throw new SignatureFailedException(failure.getMessage(), failure);
            try {
                return signature.sign();
            } catch(SignatureException ex) {
                throw new SignatureFailedException(ex.getMessage(), ex);
            }
        }

        @Override
        public boolean verifySignature(byte[] signature) {
            return false;
        }
    }
}
