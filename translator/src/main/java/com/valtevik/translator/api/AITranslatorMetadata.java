package com.valtevik.translator.api;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * This class stores the metadata provided by the user through the API
 */
@Data
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class AITranslatorMetadata {
	/**
	 * The all-args constructor is package-private, so code outside this package creates instances
	 * through the builder.
	 */
	private String userInstructions;
}
