/*
 * Maps the server's named statuses to their int codes; for example, intValue of ROOM_NOT_FOUND is
 * -3, and 0 is the success code.
 */
package com.ralmeza.api.service;

/**
 * Statuses the API server gives in its replies.
 */
public enum Status {
	SUCCESS(0), BAD_HOST_PIN(-2), ROOM_NOT_FOUND(-3);

	private final int value;

	Status(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}
