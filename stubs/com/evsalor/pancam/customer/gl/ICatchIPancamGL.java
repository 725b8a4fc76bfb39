// Stand-in for the action camera vendor SDK's GL render interface (a type only).
package com.evsalor.pancam.customer.gl;

public interface ICatchIPancamGL {
}
