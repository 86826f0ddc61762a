/**
  * Makes the NType instances and their argument syntax available
  * throughout the nvim package.
  */
package object nvim extends ArgsMethods with NTypes
