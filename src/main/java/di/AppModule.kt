/*
 * Declares an empty Dagger module that AppComponent uses.
 */
package di

import dagger.Module

@Module
class AppModule
