package com.valtevik.positron.connector.api.claude;

import lombok.Data;

/**
 * Empty object used as tool input when a function call has no parameters.
 */
@Data
public class EmptyClass {
  
  
}
