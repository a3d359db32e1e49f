package com.galvero.pelvotra;

/**
 * Listing of all basic PelvoTra Message constants used throughout the application.
 */
public interface Constants {

	/**
	 * The protocol identifier for the internal PelvoTra Messages.
	 */
	byte INTERNAL_PROTOCOL = 0x00;

	/**
	 * The protocol identifier for the lighting PelvoTra Messages.
	 */
	byte LIGHTING_PROTOCOL = 0x01;

    /**
     * The protocol identifier for the response PelvoTra Messages.
     */
    byte RESPONSE_PROTOCOL = 0x02;

    /**
     * The protocol identifier for the bootloader PelvoTra Messages.
     */
    byte BOOTLOADER_PROTOCOL = 0x03;

    /**
     * The protocol identifier for the generic PelvoTra Messages.
     */
    byte GENERIC_PROTOCOL = 0x04;
}
